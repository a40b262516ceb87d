package cn.com.brivotia.neteds.sdk.core.client;

import cn.com.brivotia.neteds.sdk.core.enums.BlockCipherModeEnum;
import cn.com.brivotia.neteds.sdk.core.enums.PaddingMethodEnum;
import cn.com.brivotia.neteds.sdk.core.exception.SdkException;
import cn.com.brivotia.neteds.sdk.flogger.utils.StringUtil;

/**
 * Turns the mode and padding strings a client is given into the enums and checks them together
 * with the IV before any key is used. Rules:
 * <ul>
 * <li>mode: ECB, CBC, CTR, CFB, OFB or GCM, any case; blank means ECB.</li>
 * <li>padding: NoPadding, PKCS5Padding or PKCS7Padding (or the enum names), any case. Blank means
 * PKCS7Padding for ECB and CBC, and NoPadding for the stream modes CTR, CFB, OFB and GCM, which
 * take no other padding.</li>
 * <li>IV: ECB takes none; every other mode needs one of 8 or 16 bytes (the block size of DESede or
 * of SM4/AES), GCM one of 12 or 16 bytes.</li>
 * </ul>
 * A rule broken gives SdkException.
 */
public final class CipherParams {

    private CipherParams() {
    }

    /**
     * @param mode mode name, any case; blank means ECB
     */
    public static BlockCipherModeEnum toBlockCipherMode(String mode) {
        if (StringUtil.isBlank(mode)) {
            return BlockCipherModeEnum.ECB;
        }
        for (BlockCipherModeEnum value : BlockCipherModeEnum.values()) {
            // The trimmed input is compared, so " cbc " matches; an unknown name throws rather
            // than falling back to ECB.
            if (value.getValue().equalsIgnoreCase(mode.trim())) {
                return value;
            }
        }
        throw new SdkException("unsupported block cipher mode: " + mode);
    }

    /**
     * @param mode    the mode parsed before, which decides the default and the allowed paddings
     * @param padding padding name, any case; blank means the mode's default
     */
    public static PaddingMethodEnum toPaddingMethod(BlockCipherModeEnum mode, String padding) {
        if (mode == null) {
            throw new SdkException("block cipher mode is null");
        }
        if (StringUtil.isBlank(padding)) {
            return isStreamMode(mode) ? PaddingMethodEnum.NO_PADDING : PaddingMethodEnum.PKCS7_PADDING;
        }
        String name = padding.trim();
        for (PaddingMethodEnum value : PaddingMethodEnum.values()) {
            // Either the display value or the enum constant name matches, so "PKCS7Padding" and
            // "PKCS7_PADDING" are both accepted.
            if (value.getValue().equalsIgnoreCase(name) || value.name().equalsIgnoreCase(name)) {
                // Only an explicitly given padding reaches this check: a stream mode with
                // PKCS7Padding fails here instead of being dropped.
                if (isStreamMode(mode) && value != PaddingMethodEnum.NO_PADDING) {
                    throw new SdkException(mode.getValue() + " mode takes no padding: " + padding);
                }
                return value;
            }
        }
        throw new SdkException("unsupported padding method: " + padding);
    }

    /**
     * Checks the mode, padding and IV together.
     */
    public static void validate(BlockCipherModeEnum mode, PaddingMethodEnum padding, byte[] iv) {
        if (mode == null || padding == null) {
            throw new SdkException("block cipher mode and padding method must be given");
        }
        // Repeated here because validate can be called with enums that did not come from
        // toPaddingMethod.
        if (isStreamMode(mode) && padding != PaddingMethodEnum.NO_PADDING) {
            throw new SdkException(mode.getValue() + " mode takes no padding: " + padding.getValue());
        }
        // An empty array counts as no IV, so ECB accepts new byte[0].
        boolean hasIv = iv != null && iv.length > 0;
        if (mode == BlockCipherModeEnum.ECB) {
            if (hasIv) {
                throw new SdkException("ECB mode takes no IV");
            }
            return;
        }
        if (!hasIv) {
            throw new SdkException(mode.getValue() + " mode needs an IV");
        }
        // Example: CBC with a 12-byte IV fails and GCM with an 8-byte IV fails; 16 bytes passes
        // for every mode but ECB.
        boolean lengthOk = mode == BlockCipherModeEnum.GCM
                ? iv.length == 12 || iv.length == 16
                : iv.length == 8 || iv.length == 16;
        if (!lengthOk) {
            throw new SdkException("IV of " + iv.length + " bytes does not fit " + mode.getValue() + " mode");
        }
    }

    /**
     * Stream modes encrypt any length and take no padding.
     */
    private static boolean isStreamMode(BlockCipherModeEnum mode) {
        // Defined by exclusion: any enum value other than ECB and CBC is treated as a stream mode.
        return mode != BlockCipherModeEnum.ECB && mode != BlockCipherModeEnum.CBC;
    }
}
