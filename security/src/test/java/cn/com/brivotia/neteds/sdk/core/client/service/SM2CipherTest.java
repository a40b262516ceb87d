package cn.com.brivotia.neteds.sdk.core.client.service;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import cn.com.brivotia.isfj.jcajce.provider.asymmetric.ec.INFOSECECPrivateKey;
import cn.com.brivotia.isfj.jcajce.provider.asymmetric.ec.INFOSECECPublicKey;
import cn.com.brivotia.isfj.jcajce.provider.asymmetric.util.SM2Util;
import cn.com.brivotia.isfj.jce.provider.ISFJProvider;
import cn.com.brivotia.isfj.jce.spec.ECPrivateKeySpec;
import cn.com.brivotia.isfj.jce.spec.ECPublicKeySpec;
import cn.com.brivotia.isfj.math.ec.ECPoint;
import cn.com.brivotia.isfj.util.BigIntegers;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.SecureRandom;
import java.security.Security;
import java.time.Duration;

import javax.crypto.Cipher;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SM2CipherTest {

    @BeforeAll
    static void register() {
        Security.addProvider(new ISFJProvider());
    }

    private static byte[] run(int mode, Key key, byte[] in) throws Exception {
        Cipher c = Cipher.getInstance("SM2", "ISFJ");
        c.init(mode, key);
        return c.doFinal(in);
    }

    /** SM2 and INFOSEC EC keys through Cipher "SM2"/"ISFJ"; a wrong key or altered ciphertext fails. */
    @Test
    void roundTripWithBothKeyKindsAndFailures() throws Exception {
        BigInteger n = SM2Util.SM2_SPEC.getN();
        BigInteger d = BigIntegers.createRandomInRange(BigInteger.ONE, n.subtract(BigInteger.ONE), new SecureRandom());
        ECPoint q = SM2Util.SM2_SPEC.getG().multiply(d).normalize();
        byte[] text = "SM2 through the ISFJ provider".getBytes(StandardCharsets.UTF_8);

        byte[] bySm2 = run(Cipher.ENCRYPT_MODE, SM2Util.pack2PublicKey(q), text);
        INFOSECECPrivateKey infosecPrivate = new INFOSECECPrivateKey(new ECPrivateKeySpec(d, SM2Util.SM2_SPEC));
        assertArrayEquals(text, run(Cipher.DECRYPT_MODE, infosecPrivate, bySm2));
        byte[] byInfosec = run(Cipher.ENCRYPT_MODE, new INFOSECECPublicKey(new ECPublicKeySpec(q, SM2Util.SM2_SPEC)), text);
        assertArrayEquals(text, run(Cipher.DECRYPT_MODE, SM2Util.pack2PrivateKey(d), byInfosec));

        assertThrows(RuntimeException.class,
                () -> run(Cipher.DECRYPT_MODE, SM2Util.pack2PrivateKey(d.add(BigInteger.ONE)), bySm2));
        byte[] altered = bySm2.clone();
        altered[altered.length - 1] ^= 1;
        assertThrows(RuntimeException.class, () -> run(Cipher.DECRYPT_MODE, infosecPrivate, altered));
        // an empty message encrypts without hanging and decrypts to empty
        byte[] empty = assertTimeoutPreemptively(Duration.ofSeconds(10), () -> run(Cipher.ENCRYPT_MODE, SM2Util.pack2PublicKey(q), new byte[0]));
        assertArrayEquals(new byte[0], run(Cipher.DECRYPT_MODE, infosecPrivate, empty));
    }
}
