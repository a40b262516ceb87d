/*
 * Runs SMS4 on the shared SoftCard instance. encrypt adds PKCS7 padding unless the padding name is
 * NoPadding, then passes the mode's SGD id, key and iv to card.crypt. decrypt calls card.crypt
 * first and strips the padding from the result afterwards.
 */
package cn.com.brivotia.isfj.device.sds;

import cn.com.brivotia.device.card.ccore.SymmAlgType;
import cn.com.brivotia.isfj.crypto.InvalidCipherTextException;
import cn.com.brivotia.isfj.crypto.paddings.PKCS7Padding;
import cn.com.brivotia.isfj.device.crypto.CryptoException;
import cn.com.brivotia.stubs.card.SoftCard;

import java.util.Arrays;

/**
 * SMS4 on the crypto card, ECB or CBC with the key passed in. PKCS5/PKCS7 padding, when asked for,
 * is applied here on the device side.
 */
public class CbSms4Device {
    private static final int BLOCK = 16;
    private final SoftCard card = SoftCard.getInstance();

    public byte[] encrypt(String mode, String padding, byte[] key, byte[] iv, byte[] input) throws CryptoException {
        // Any padding name other than NoPadding, case ignored and null included, means PKCS7, so
        // PKCS5Padding is treated the same way.
        if (!"NoPadding".equalsIgnoreCase(padding)) {
            // Rounds up to the next whole block and always adds at least one byte: 20 bytes become
            // 32, 16 become 32 and 0 become 16.
            byte[] padded = Arrays.copyOf(input, (input.length / BLOCK + 1) * BLOCK);
            new PKCS7Padding().addPadding(padded, input.length);
            input = padded;
        }
        return card.crypt(true, algId(mode), key, 0, iv, input);
    }

    public byte[] decrypt(String mode, String padding, byte[] key, byte[] iv, byte[] input) throws CryptoException {
        byte[] out = card.crypt(false, algId(mode), key, 0, iv, input);
        if ("NoPadding".equalsIgnoreCase(padding))
            return out;
        try {
            // Drops the count of bytes PKCS7Padding reports; a malformed pad raises
            // InvalidCipherTextException, which is rethrown as CryptoException with the same
            // message.
            return Arrays.copyOf(out, out.length - new PKCS7Padding().padCount(out));
        } catch (InvalidCipherTextException e) {
            throw new CryptoException(e.getMessage());
        }
    }

    /**
     * Maps only ECB and CBC, case ignored; any other mode, null included, gets a CryptoException
     * before the card is called.
     */
    private static int algId(String mode) throws CryptoException {
        if ("ECB".equalsIgnoreCase(mode))
            return SymmAlgType.SGD_SMS4_ECB.getValue();
        if ("CBC".equalsIgnoreCase(mode))
            return SymmAlgType.SGD_SMS4_CBC.getValue();
        throw new CryptoException("SMS4 mode " + mode + " unsupported");
    }
}
