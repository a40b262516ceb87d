/*
 * Checks the static helpers of CipherParams one stage at a time. A mode string becomes a
 * BlockCipherModeEnum, then that mode plus a padding string becomes a PaddingMethodEnum, and
 * validate checks the mode, padding and IV together. Every rejected input is expected to throw
 * SdkException rather than return null, so callers can tell a refused setting from a valid one.
 */
package cn.com.brivotia.neteds.sdk.core.client;

import cn.com.brivotia.neteds.sdk.core.enums.BlockCipherModeEnum;
import cn.com.brivotia.neteds.sdk.core.enums.PaddingMethodEnum;
import cn.com.brivotia.neteds.sdk.core.exception.SdkException;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * The mode, padding and IV rules every client applies before a symmetric encrypt/decrypt.
 */
class CipherParamsTest {

    @Test
    void modeIsParsedIgnoringCaseAndBlankMeansEcb() {
        // Null and a whitespace-only string both fall back to ECB, so leaving the mode out selects
        // ECB instead of raising an error.
        assertEquals(BlockCipherModeEnum.ECB, CipherParams.toBlockCipherMode(null));
        assertEquals(BlockCipherModeEnum.ECB, CipherParams.toBlockCipherMode(" "));
        // Mode names match regardless of case, so "cbc" gives CBC, while a name with no enum
        // constant, such as XTS, throws.
        assertEquals(BlockCipherModeEnum.CBC, CipherParams.toBlockCipherMode("cbc"));
        assertEquals(BlockCipherModeEnum.GCM, CipherParams.toBlockCipherMode("GCM"));
        assertThrows(SdkException.class, () -> CipherParams.toBlockCipherMode("XTS"));
    }

    @Test
    void paddingDefaultsByModeAndStreamModesTakeNone() {
        // A missing or empty padding takes a default that depends on the mode: PKCS7 for ECB and
        // no padding for CTR. A given name also matches regardless of case, as "pkcs5padding"
        // shows.
        assertEquals(PaddingMethodEnum.PKCS7_PADDING, CipherParams.toPaddingMethod(BlockCipherModeEnum.ECB, null));
        assertEquals(PaddingMethodEnum.NO_PADDING, CipherParams.toPaddingMethod(BlockCipherModeEnum.CTR, ""));
        assertEquals(PaddingMethodEnum.PKCS5_PADDING, CipherParams.toPaddingMethod(BlockCipherModeEnum.CBC, "pkcs5padding"));
        assertEquals(PaddingMethodEnum.NO_PADDING, CipherParams.toPaddingMethod(BlockCipherModeEnum.GCM, "NoPadding"));
        // OFB refuses a block padding and an unknown padding name is refused. A null mode is
        // refused even when NoPadding is given.
        assertThrows(SdkException.class, () -> CipherParams.toPaddingMethod(BlockCipherModeEnum.OFB, "PKCS7Padding"));
        assertThrows(SdkException.class, () -> CipherParams.toPaddingMethod(BlockCipherModeEnum.CBC, "ZeroPadding"));
        assertThrows(SdkException.class, () -> CipherParams.toPaddingMethod(null, "NoPadding"));
    }

    @Test
    void ivMustFitTheMode() {
        PaddingMethodEnum pkcs7 = PaddingMethodEnum.PKCS7_PADDING;
        PaddingMethodEnum none = PaddingMethodEnum.NO_PADDING;
        // ECB takes no IV at all: null passes, and a 16-byte IV is refused instead of being
        // ignored.
        assertDoesNotThrow(() -> CipherParams.validate(BlockCipherModeEnum.ECB, pkcs7, null));
        assertThrows(SdkException.class, () -> CipherParams.validate(BlockCipherModeEnum.ECB, pkcs7, new byte[16]));

        // CBC needs an IV. Sixteen bytes pass with PKCS7 and eight pass with no padding. A missing
        // IV fails, and so does a 12-byte IV under CTR.
        assertDoesNotThrow(() -> CipherParams.validate(BlockCipherModeEnum.CBC, pkcs7, new byte[16]));
        assertDoesNotThrow(() -> CipherParams.validate(BlockCipherModeEnum.CBC, none, new byte[8]));
        assertThrows(SdkException.class, () -> CipherParams.validate(BlockCipherModeEnum.CBC, pkcs7, null));
        assertThrows(SdkException.class, () -> CipherParams.validate(BlockCipherModeEnum.CTR, none, new byte[12]));

        // GCM accepts a 12-byte IV and rejects an 8-byte one. CFB with PKCS7 fails, and a null
        // mode fails even when the IV is also null.
        assertDoesNotThrow(() -> CipherParams.validate(BlockCipherModeEnum.GCM, none, new byte[12]));
        assertThrows(SdkException.class, () -> CipherParams.validate(BlockCipherModeEnum.GCM, none, new byte[8]));
        assertThrows(SdkException.class, () -> CipherParams.validate(BlockCipherModeEnum.CFB, pkcs7, new byte[16]));
        assertThrows(SdkException.class, () -> CipherParams.validate(null, none, null));
    }
}
