package cn.com.brivotia.isfj.jcajce.provider.symmetric.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import cn.com.brivotia.isfj.crypto.RuntimeCryptoException;
import cn.com.brivotia.isfj.device.CardFactory;
import cn.com.brivotia.isfj.jcajce.spec.CardSecretKeySpec;
import cn.com.brivotia.isfj.jce.provider.BouncyCastleProvider;
import cn.com.brivotia.isfj.jce.provider.ISFJProvider;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CardCipherTest {
    private static final Provider REFERENCE = new BouncyCastleProvider();
    private static final SecureRandom RANDOM = new SecureRandom();

    @BeforeAll
    static void register() {
        Security.addProvider(new ISFJProvider());
    }

    private static byte[] run(Object provider, String transformation, int mode, Key key, byte[] iv, byte[] in) throws Exception {
        Cipher c = provider instanceof Provider ? Cipher.getInstance(transformation, (Provider) provider)
                : Cipher.getInstance(transformation, "ISFJ");
        if (iv == null || transformation.contains("/ECB/"))
            c.init(mode, key);
        else
            c.init(mode, key, new IvParameterSpec(iv));
        return c.doFinal(in);
    }

    private static byte[] random(int n) {
        byte[] b = new byte[n];
        RANDOM.nextBytes(b);
        return b;
    }

    /**
     * CbSms4BlockCipher ("SMS4") and CardBlockCipher ("SM4", "AES", "3DES") through Cipher, with key
     * bytes (output checked against BouncyCastle) and with a key held in the card by index.
     */
    @Test
    void cardCiphersRoundTrip() throws Exception {
        byte[] text = "card cipher round trip: 37 bytes ...".getBytes();
        CardFactory.getInstance().genInternalKey(7, 16);
        for (String alg : new String[] { "SMS4", "SM4", "AES", "3DES" }) {
            int bs = alg.equals("3DES") ? 8 : 16;
            String refAlg = alg.equals("SMS4") ? "SM4" : alg.equals("3DES") ? "DESede" : alg;
            byte[] iv = random(bs);
            Key bytesKey = new SecretKeySpec(random(alg.equals("3DES") ? 24 : 16), alg);
            Key[] keys = alg.equals("SMS4") ? new Key[] { bytesKey } : new Key[] { bytesKey, new CardSecretKeySpec(7, alg) };
            String[] modes = alg.equals("SMS4") || alg.equals("3DES") ? new String[] { "ECB", "CBC" }
                    : new String[] { "ECB", "CBC", "CTR", "CFB", "OFB" };
            for (Key key : keys)
                for (String mode : modes)
                    for (String padding : new String[] { "NoPadding", "PKCS5Padding" }) {
                        boolean stream = mode.length() == 3 && "CTR CFB OFB".contains(mode);
                        byte[] in = padding.equals("NoPadding") && !stream ? Arrays.copyOf(text, 32) : text;
                        String tail = "/" + mode + "/" + padding;
                        byte[] ct = run(null, alg + tail, Cipher.ENCRYPT_MODE, key, iv, in);
                        if (key == bytesKey)
                            assertArrayEquals(run(REFERENCE, refAlg + tail, Cipher.ENCRYPT_MODE, key, iv, in), ct, alg + tail);
                        else
                            assertFalse(Arrays.equals(in, Arrays.copyOf(ct, in.length)), alg + tail);
                        assertArrayEquals(in, run(null, alg + tail, Cipher.DECRYPT_MODE, key, iv, ct), alg + tail);
                    }
        }
    }

    /** Key sizes, input that is not whole blocks without padding, corrupt pads, hardware-only algorithms. */
    @Test
    void refusals() throws Exception {
        byte[] block = new byte[16];
        Key key = new SecretKeySpec(random(16), "SM4");
        for (String alg : new String[] { "SMS4", "SM4" }) {
            assertThrows(InvalidKeyException.class,
                    () -> run(null, alg + "/ECB/NoPadding", Cipher.ENCRYPT_MODE, new SecretKeySpec(new byte[15], alg), null, block));
            assertThrows(RuntimeCryptoException.class,
                    () -> run(null, alg + "/ECB/NoPadding", Cipher.ENCRYPT_MODE, new SecretKeySpec(new byte[32], alg), null, block));
            assertThrows(IllegalBlockSizeException.class,
                    () -> run(null, alg + "/CBC/NoPadding", Cipher.ENCRYPT_MODE, key, new byte[16], new byte[20]));
            byte[] zeroPad = run(null, alg + "/ECB/NoPadding", Cipher.ENCRYPT_MODE, key, null, block);
            RuntimeCryptoException e = assertThrows(RuntimeCryptoException.class,
                    () -> run(null, alg + "/ECB/PKCS5Padding", Cipher.DECRYPT_MODE, key, null, zeroPad));
            assertEquals("pad block corrupted", e.getMessage());
        }
        for (String alg : new String[] { "SM1", "SSF33" })
            assertThrows(RuntimeCryptoException.class,
                    () -> run(null, alg + "/CBC/NoPadding", Cipher.ENCRYPT_MODE, key, block, block));
    }
}
