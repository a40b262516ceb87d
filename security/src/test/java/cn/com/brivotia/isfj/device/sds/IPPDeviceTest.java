/*
 * Tests IPPDevice against standard vectors and round trips: SM3, SM2 encryption, signatures,
 * derivation and key exchange, SM4 in ECB, CBC and CCM, and ECDSA and EC-NR over five curve sizes.
 * A second test checks the argument rules IPPDevice enforces itself. Refusals, and failed
 * verifications too, are expected as CryptoException.
 */
package cn.com.brivotia.isfj.device.sds;

import cn.com.brivotia.isfj.device.bean.ECCrefKeyPair;
import cn.com.brivotia.isfj.device.bean.SM2refKeyPair;
import cn.com.brivotia.isfj.device.crypto.CryptoException;
import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.*;

class IPPDeviceTest {

    /**
     * Parses hex two digits per byte; an odd trailing digit is ignored, so "abc" gives one byte.
     */
    private static byte[] hex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }

    /**
     * Copy with the last byte's low bit flipped, a minimal change that checks must catch.
     */
    private static byte[] flip(byte[] b) {
        byte[] c = b.clone();
        c[c.length - 1] ^= 1;
        return c;
    }

    /** Every IPPDevice operation over the engine. */
    @Test
    void ippDeviceOperations() throws Exception {
        IPPDevice dev = new IPPDevice();

        // SM3 standard vector
        byte[] abc = "abc".getBytes(StandardCharsets.US_ASCII);
        assertArrayEquals(hex("66c7f0f462eeedd9d1f2d46bdc10e4e24167c4875cf2f7a2297da02b8f4ba8e0"),
                dev.sm3Hash(abc, abc.length, new byte[32]));

        // SM2: encrypt/decrypt, Z value, sign/verify of e = SM3(Z || M), derived public key
        SM2refKeyPair kp = dev.generateSM2KeyPair(256);
        byte[] msg = "message digest".getBytes(StandardCharsets.US_ASCII);
        assertArrayEquals(msg, dev.sm2Decrypt(kp.getPrivateKey(), dev.sm2Encrypt(kp.getPublicKey(), msg)));
        byte[] z = dev.getZa(null, kp.getPublicKey().getQ());
        // copyOf sizes the buffer to 32 + 14 = 46 bytes, keeping Z's first 32 bytes, and the next
        // line puts the 14-byte message after it.
        byte[] zm = Arrays.copyOf(z, 32 + msg.length);
        System.arraycopy(msg, 0, zm, 32, msg.length);
        byte[] e = dev.sm3Hash(zm, zm.length, new byte[32]);
        byte[] sig = dev.sm2Sign(kp.getPrivateKey(), e);
        assertTrue(dev.sm2Verify(kp.getPublicKey(), e, sig));
        assertThrows(CryptoException.class, () -> dev.sm2Verify(kp.getPublicKey(), flip(e), sig));
        // Deriving the public point from the 32-byte private key encoding must give back the
        // generated Q.
        assertArrayEquals(kp.getPublicKey().getQ(), dev.Sm2DerivePubkey(kp.getPrivateKey().encode(), 32));

        // SM2 key exchange: both sides agree
        SM2refKeyPair a = dev.generateSM2KeyPair(256), ra = dev.generateSM2KeyPair(256);
        // a and b are the static key pairs, ra and rb the temporary ones.
        SM2refKeyPair b = dev.generateSM2KeyPair(256), rb = dev.generateSM2KeyPair(256);
        byte[] ida = "alice".getBytes(), idb = "bob".getBytes();
        // Each side passes its own ID, temporary private key (32 bytes) and point (65), static
        // private key and point, then the peer's ID, temporary point and static point; the final
        // flag is the side's role and differs between the two calls.
        byte[] ka = dev.sm2KeyExchange(ida, ida.length, ra.getPrivateKey().encode(), 32, ra.getPublicKey().getQ(), 65,
                a.getPrivateKey().encode(), 32, a.getPublicKey().getQ(), 65, idb, idb.length,
                rb.getPublicKey().getQ(), 65, b.getPublicKey().getQ(), 65, false);
        byte[] kb = dev.sm2KeyExchange(idb, idb.length, rb.getPrivateKey().encode(), 32, rb.getPublicKey().getQ(), 65,
                b.getPrivateKey().encode(), 32, b.getPublicKey().getQ(), 65, ida, ida.length,
                ra.getPublicKey().getQ(), 65, a.getPublicKey().getQ(), 65, true);
        assertArrayEquals(ka, kb);

        // SM4 standard vector (GB/T 32907 appendix A), ECB/CBC with and without padding, CCM
        byte[] key = hex("0123456789abcdeffedcba9876543210");
        assertArrayEquals(hex("681edf34d206965e86b3e94f536e4246"),
                dev.encrypt("ECB", "NoPadding", key, null, null, 0, 0, key));
        byte[] iv = new byte[16];
        for (String mode : new String[] { "ECB", "CBC" }) {
            for (String pad : new String[] { "NoPadding", "PKCS5Padding" }) {
                // NoPadding needs whole 16-byte blocks, so it gets the 32-byte digest e (two
                // blocks); the padding modes take the 14-byte message.
                byte[] p = pad.equals("NoPadding") ? e : msg;
                byte[] c = dev.encrypt(mode, pad, key, iv, null, 0, 0, p);
                assertArrayEquals(p, dev.decrypt(mode, pad, key, iv, null, 0, 0, c), mode + pad);
            }
        }
        // CCM gets a 12-byte nonce cut from the zero IV, plus header bytes that are authenticated
        // but not encrypted.
        byte[] nonce = Arrays.copyOf(iv, 12), ad = "header".getBytes();
        byte[] ccm = dev.encrypt("CCM", "NoPadding", key, nonce, ad, ad.length, 16, msg);
        // A 16-byte tag is appended: 14 + 16 = 30 bytes.
        assertEquals(msg.length + 16, ccm.length);
        assertArrayEquals(msg, dev.decrypt("CCM", "NoPadding", key, nonce, ad, ad.length, 16, ccm));
        // Flipping the last byte, inside the tag, must fail authentication.
        assertThrows(CryptoException.class, () -> dev.decrypt("CCM", "NoPadding", key, nonce, ad, ad.length, 16, flip(ccm)));

        // ECC: ECDSA and EC-NR on each curve size
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(msg);
        for (int bits : new int[] { 192, 224, 256, 384, 521 }) {
            ECCrefKeyPair ek = dev.generateECCKeyPair(bits);
            // Digest length is min(32, bits / 8): 24 bytes for 192, 28 for 224, 32 for 256, 384
            // and 521.
            byte[] d = Arrays.copyOf(digest, Math.min(32, bits / 8));
            byte[][] rs = dev.ecDsaSign(ek.getPrivateKey(), d);
            assertTrue(dev.eccDsaVerify(ek.getPublicKey(), d, rs[0], rs[1]), "ecdsa " + bits);
            assertThrows(CryptoException.class, () -> dev.eccDsaVerify(ek.getPublicKey(), flip(d), rs[0], rs[1]));
            byte[][] nr = dev.ecNrSign(ek.getPrivateKey(), d);
            assertTrue(dev.eccNrVerify(ek.getPublicKey(), d, nr[0], nr[1]), "ecnr " + bits);
            assertThrows(CryptoException.class, () -> dev.eccNrVerify(ek.getPublicKey(), flip(d), nr[0], nr[1]));
        }
    }

    /** IPPDevice's own checks: key sizes, empty input, the 32-byte digest rule. */
    @Test
    void ippDeviceChecks() throws Exception {
        IPPDevice dev = new IPPDevice();
        SM2refKeyPair kp = dev.generateSM2KeyPair(256);
        byte[] key = new byte[16];
        // SM2 refuses a 192-bit key size and empty plaintext; sign and verify refuse digests that
        // are not 32 bytes; getZa refuses a 64-byte point where 65-byte points are used above.
        assertThrows(CryptoException.class, () -> dev.generateSM2KeyPair(192));
        assertThrows(CryptoException.class, () -> dev.sm2Encrypt(kp.getPublicKey(), new byte[0]));
        assertThrows(CryptoException.class, () -> dev.sm2Sign(kp.getPrivateKey(), new byte[31]));
        assertThrows(CryptoException.class, () -> dev.sm2Verify(kp.getPublicKey(), new byte[33], new byte[64]));
        assertThrows(CryptoException.class, () -> dev.getZa(null, new byte[64]));
        assertThrows(CryptoException.class, () -> dev.Sm2DerivePubkey(new byte[31], 31));
        // SM4 refuses CBC without an IV, an empty key, empty input and 15 bytes that are not a
        // whole block without padding; SM3 refuses empty input.
        assertThrows(CryptoException.class, () -> dev.encrypt("CBC", "NoPadding", key, null, null, 0, 0, key));
        assertThrows(CryptoException.class, () -> dev.encrypt("ECB", "NoPadding", new byte[0], null, null, 0, 0, key));
        assertThrows(CryptoException.class, () -> dev.encrypt("ECB", "NoPadding", key, null, null, 0, 0, new byte[0]));
        assertThrows(CryptoException.class, () -> dev.encrypt("ECB", "NoPadding", key, null, null, 0, 0, new byte[15]));
        assertThrows(CryptoException.class, () -> dev.sm3Hash(new byte[0], 0, new byte[32]));
    }
}
