package cn.com.brivotia.neteds.sdk.bouncycastle;

import cn.com.brivotia.neteds.sdk.bouncycastle.jce.provider.ISecBouncyCastleProvider;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Provider;
import java.security.spec.ECGenParameterSpec;

/**
 * Key helpers for {@link Tester}.
 */
public class TestUtils {

    /**
     * One instance is shared by every call. It is passed directly, so it need not be registered
     * with Security.
     */
    private static final Provider PROVIDER = new ISecBouncyCastleProvider();

    /**
     * Generates a new SM2 key pair on the curve sm2p256v1. The keys are BouncyCastle's
     * BCECPrivateKey and BCECPublicKey.
     */
    public static KeyPair generateGMKeyPair() throws GeneralSecurityException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", PROVIDER);
        // Initialising with a curve name requires PROVIDER to know sm2p256v1. It must happen
        // before generateKeyPair.
        generator.initialize(new ECGenParameterSpec("sm2p256v1"));
        return generator.generateKeyPair();
    }
}
