/*
 * Exercises IPPRsaDevice with one 2048-bit key pair, exponent 65537, over a SHA-256 hash of a
 * short message. Each scheme must round trip and refuse a changed label or hash. The v1.5
 * signature is also checked with the JDK's SHA256withRSA.
 */
package cn.com.brivotia.isfj.device.sds;

import cn.com.brivotia.isfj.device.crypto.CryptoException;
import cn.com.brivotia.isfj.device.ipp.rsa.HashAlgType;
import cn.com.brivotia.isfj.device.ipp.rsa.IPPRsaKeyPair;
import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.math.BigInteger;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.*;

/** Runs from the packaged jar: IPPRsa.initialize() loads the native library out of it. */
class IPPRsaDeviceIT {

    /** Key pair, raw, PKCS#1 v1.5 and OAEP encryption, PKCS#1 v1.5 and PSS signatures. */
    @Test
    void ippRsaDeviceOperations() throws Exception {
        IPPRsaDevice dev = new IPPRsaDevice();
        IPPRsaKeyPair kp = dev.generateRSAKeyPair(2048, 65537);
        // pub is used to encrypt and verify, kp to decrypt and sign.
        IPPRsaKeyPair pub = kp.getPublicKey();
        byte[] msg = "round trip".getBytes(StandardCharsets.UTF_8);
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(msg);
        byte[] altered = hash.clone();
        altered[0] ^= 1;

        // Raw RSA takes exactly 256 bytes, the modulus size; the zeros before the hash at offsets
        // 224 to 255 keep the value below the modulus, so it comes back unchanged.
        byte[] block = new byte[256];
        System.arraycopy(hash, 0, block, 224, 32);
        assertArrayEquals(block, dev.rsaDecrypt(dev.rsaEncrypt(block, 256, pub), 256, kp));

        byte[] c = dev.rsaEncryptPKCSv15(msg, msg.length, pub);
        assertArrayEquals(msg, dev.rsaDecryptPKCSv15(c, c.length, kp));

        byte[] label = "label".getBytes();
        c = dev.rsaEncryptOAEP(msg, msg.length, label, label.length, HashAlgType.SHA256, pub);
        assertArrayEquals(msg, dev.rsaDecryptOAEP(c, c.length, label, label.length, HashAlgType.SHA256, kp));
        byte[] oaep = c;
        // The same ciphertext under a different label, one zero byte, must be refused.
        assertThrows(CryptoException.class,
                () -> dev.rsaDecryptOAEP(oaep, oaep.length, new byte[1], 1, HashAlgType.SHA256, kp));

        // PKCS#1 v1.5 signature, checked against the JDK too
        byte[] sig = dev.rsaSignPKCSv15(hash, 32, HashAlgType.SHA256, kp);
        assertTrue(dev.rsaVerifyPKCSv15(hash, 32, sig, sig.length, HashAlgType.SHA256, pub));
        assertThrows(CryptoException.class,
                () -> dev.rsaVerifyPKCSv15(altered, 32, sig, sig.length, HashAlgType.SHA256, pub));
        // new BigInteger(1, ...) reads n and e as unsigned big-endian magnitudes to rebuild the
        // key for the JDK.
        PublicKey jdkPub = KeyFactory.getInstance("RSA")
                .generatePublic(new RSAPublicKeySpec(new BigInteger(1, kp.getN()), new BigInteger(1, kp.getE())));
        Signature v = Signature.getInstance("SHA256withRSA");
        v.initVerify(jdkPub);
        // The JDK hashes msg itself, so acceptance shows rsaSignPKCSv15 signed the given hash in
        // the standard v1.5 encoding.
        v.update(msg);
        assertTrue(v.verify(sig));

        // PSS with a given salt
        byte[] salt = Arrays.copyOf(hash, 20);
        byte[] pss = dev.rsaSignPSS(hash, 32, salt, salt.length, HashAlgType.SHA256, kp);
        assertTrue(dev.rsaVerifyPSS(hash, 32, pss, pss.length, HashAlgType.SHA256, pub));
        assertThrows(CryptoException.class,
                () -> dev.rsaVerifyPSS(altered, 32, pss, pss.length, HashAlgType.SHA256, pub));
    }
}
