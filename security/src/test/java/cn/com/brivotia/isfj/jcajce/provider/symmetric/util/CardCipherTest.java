/*
 * Tests the symmetric ciphers of the provider registered as "ISFJ" through javax.crypto.Cipher,
 * comparing output with the BouncyCastleProvider wherever key bytes are known. The run helper
 * builds, initialises and finishes a cipher in one call. The cases cover round trips with byte
 * keys and card keys, refusals, split update calls, CBC without an IV, reinitialisation and empty
 * input. Card key cases first generate a key at index 7 through CardFactory, since
 * CardSecretKeySpec refers to that index.
 */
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

import java.io.ByteArrayOutputStream;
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
    /**
     * Reference for expected ciphertexts, passed as a Provider object so it needs no registration.
     */
    private static final Provider REFERENCE = new BouncyCastleProvider();
    private static final SecureRandom RANDOM = new SecureRandom();

    @BeforeAll
    static void register() {
        // Registers the provider so Cipher.getInstance(..., "ISFJ") finds it by name.
        Security.addProvider(new ISFJProvider());
    }

    private static byte[] run(Object provider, String transformation, int mode, Key key, byte[] iv, byte[] in) throws Exception {
        Cipher c = provider instanceof Provider ? Cipher.getInstance(transformation, (Provider) provider)
                : Cipher.getInstance(transformation, "ISFJ");
        // ECB or a null IV inits without parameters; every other case passes the IV as an
        // IvParameterSpec.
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
        // Creates a 16-byte key at card index 7 for the CardSecretKeySpec keys below.
        CardFactory.getInstance().genInternalKey(7, 16);
        for (String alg : new String[] { "SMS4", "SM4", "AES", "3DES" }) {
            // Block and IV size: 8 bytes for 3DES, 16 for the others.
            int bs = alg.equals("3DES") ? 8 : 16;
            // The reference provider's names: SMS4 maps to SM4, 3DES to DESede.
            String refAlg = alg.equals("SMS4") ? "SM4" : alg.equals("3DES") ? "DESede" : alg;
            byte[] iv = random(bs);
            Key bytesKey = new SecretKeySpec(random(alg.equals("3DES") ? 24 : 16), alg);
            // SMS4 gets byte keys only; the others also the card key at index 7.
            Key[] keys = alg.equals("SMS4") ? new Key[] { bytesKey } : new Key[] { bytesKey, new CardSecretKeySpec(7, alg) };
            String[] modes = alg.equals("SMS4") || alg.equals("3DES") ? new String[] { "ECB", "CBC" }
                    : new String[] { "ECB", "CBC", "CTR", "CFB", "OFB" };
            for (Key key : keys)
                for (String mode : modes)
                    for (String padding : new String[] { "NoPadding", "PKCS5Padding" }) {
                        // CTR, CFB and OFB take input of any length, so only ECB and CBC without
                        // padding need whole blocks.
                        boolean stream = mode.length() == 3 && "CTR CFB OFB".contains(mode);
                        // The text is not a whole number of blocks, so block modes without padding
                        // use its first 32 bytes: two 16-byte or four 8-byte blocks.
                        byte[] in = padding.equals("NoPadding") && !stream ? Arrays.copyOf(text, 32) : text;
                        String tail = "/" + mode + "/" + padding;
                        byte[] ct = run(null, alg + tail, Cipher.ENCRYPT_MODE, key, iv, in);
                        // The reference cannot use a card key, so that ciphertext is only checked
                        // to differ from the input over the input's length.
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
            // A 15-byte key fails at init with InvalidKeyException, while a 32-byte key is refused
            // by the cipher with RuntimeCryptoException.
            assertThrows(InvalidKeyException.class,
                    () -> run(null, alg + "/ECB/NoPadding", Cipher.ENCRYPT_MODE, new SecretKeySpec(new byte[15], alg), null, block));
            assertThrows(RuntimeCryptoException.class,
                    () -> run(null, alg + "/ECB/NoPadding", Cipher.ENCRYPT_MODE, new SecretKeySpec(new byte[32], alg), null, block));
            // 20 bytes is not a whole 16-byte block, so CBC without padding must refuse it.
            IllegalBlockSizeException size = assertThrows(IllegalBlockSizeException.class,
                    () -> run(null, alg + "/CBC/NoPadding", Cipher.ENCRYPT_MODE, key, new byte[16], new byte[20]));
            assertFalse(size.getMessage().contains("00000000"), alg);
            // Decrypting this with PKCS5Padding gives back the zero block, whose last byte 0 is no
            // valid pad length.
            byte[] zeroPad = run(null, alg + "/ECB/NoPadding", Cipher.ENCRYPT_MODE, key, null, block);
            RuntimeCryptoException e = assertThrows(RuntimeCryptoException.class,
                    () -> run(null, alg + "/ECB/PKCS5Padding", Cipher.DECRYPT_MODE, key, null, zeroPad));
            assertEquals("pad block corrupted", e.getMessage());
        }
        for (String alg : new String[] { "SM1", "SSF33" })
            assertThrows(RuntimeCryptoException.class,
                    () -> run(null, alg + "/CBC/NoPadding", Cipher.ENCRYPT_MODE, key, block, block));
    }

    /** Update (both forms) then doFinal gives what one doFinal gives, encrypting and decrypting. */
    @Test
    void updateThenDoFinal() throws Exception {
        byte[] text = "update then doFinal: forty-five bytes of text".getBytes();
        for (String alg : new String[] { "SMS4", "SM4" })
            for (String tail : new String[] { "/ECB/PKCS5Padding", "/CBC/PKCS5Padding", "/CBC/NoPadding" }) {
                // The 45-byte text is zero-filled to 48, three blocks, for NoPadding.
                byte[] in = tail.endsWith("NoPadding") ? Arrays.copyOf(text, 48) : text;
                Key key = new SecretKeySpec(random(16), alg);
                byte[] iv = random(16);
                byte[] ct = run(null, alg + tail, Cipher.ENCRYPT_MODE, key, iv, in);
                // Split calls must give what one doFinal gives, encrypting in and then decrypting
                // ct.
                assertArrayEquals(ct, inPieces(alg + tail, Cipher.ENCRYPT_MODE, key, iv, in), alg + tail);
                assertArrayEquals(in, inPieces(alg + tail, Cipher.DECRYPT_MODE, key, iv, ct), alg + tail);
            }
    }

    /**
     * Feeds 5 bytes to update returning an array, 30 to update into a buffer, the rest to doFinal:
     * 10 bytes of 45, 13 of 48. The buffer, at least 45 bytes, holds the output of 35 bytes in.
     */
    private static byte[] inPieces(String transformation, int mode, Key key, byte[] iv, byte[] in) throws Exception {
        Cipher c = Cipher.getInstance(transformation, "ISFJ");
        c.init(mode, key, new IvParameterSpec(iv));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(c.update(in, 0, 5));
        byte[] part = new byte[in.length];
        out.write(part, 0, c.update(in, 5, 30, part));
        out.write(c.doFinal(in, 35, in.length - 35));
        return out.toByteArray();
    }

    /** CBC encryption without an IV takes a fresh one, given by getIV; CBC decryption without an IV is refused. */
    @Test
    void cbcWithoutIv() throws Exception {
        byte[] text = new byte[32];
        for (String alg : new String[] { "SMS4", "SM4" }) {
            Key key = new SecretKeySpec(random(16), alg);
            Cipher c = Cipher.getInstance(alg + "/CBC/PKCS5Padding", "ISFJ");
            c.init(Cipher.ENCRYPT_MODE, key);
            byte[] ct = c.doFinal(text);
            // Cloned so the IV is kept for decrypting ct after c is initialised again.
            byte[] iv = c.getIV().clone();
            c.init(Cipher.ENCRYPT_MODE, key);
            // A second init without an IV must choose a new one, so the same key and text encrypt
            // differently.
            assertFalse(Arrays.equals(ct, c.doFinal(text)), alg);
            assertArrayEquals(text, run(null, alg + "/CBC/PKCS5Padding", Cipher.DECRYPT_MODE, key, iv, ct), alg);
            // Decryption cannot choose its own IV, so init without one must throw.
            assertThrows(InvalidKeyException.class, () -> c.init(Cipher.DECRYPT_MODE, key), alg);
        }
    }

    /** A cipher initialised with a card key index and then with key bytes uses the key bytes. */
    @Test
    void reinitWithKeyBytes() throws Exception {
        CardFactory.getInstance().genInternalKey(7, 16);
        Key key = new SecretKeySpec(random(16), "SM4");
        byte[] block = new byte[16];
        Cipher c = Cipher.getInstance("SM4/ECB/NoPadding", "ISFJ");
        // Used once with the card key before switching to key bytes on the same cipher.
        c.init(Cipher.ENCRYPT_MODE, new CardSecretKeySpec(7, "SM4"));
        c.doFinal(block);
        c.init(Cipher.ENCRYPT_MODE, key);
        assertArrayEquals(run(REFERENCE, "SM4/ECB/NoPadding", Cipher.ENCRYPT_MODE, key, null, block), c.doFinal(block));
    }

    /** Empty input with padding encrypts to one padding block and decrypts back to nothing. */
    @Test
    void emptyInput() throws Exception {
        for (String alg : new String[] { "SMS4", "SM4" }) {
            Key key = new SecretKeySpec(random(16), alg);
            // PKCS5Padding on empty input gives one whole pad block, 16 bytes for these ciphers.
            byte[] ct = run(null, alg + "/ECB/PKCS5Padding", Cipher.ENCRYPT_MODE, key, null, new byte[0]);
            assertArrayEquals(run(REFERENCE, "SM4/ECB/PKCS5Padding", Cipher.ENCRYPT_MODE, key, null, new byte[0]), ct, alg);
            assertArrayEquals(new byte[0], run(null, alg + "/ECB/PKCS5Padding", Cipher.DECRYPT_MODE, key, null, ct), alg);
        }
    }
}
