package cn.com.brivotia.neteds.sdk.bouncycastle.jce.provider;

import java.security.Provider;

/**
 * The JCE provider registered under the name "ISECBC". It offers every service of BouncyCastle's
 * provider (X.509 certificate factory, PKCS12 key store, SecureRandom "DEFAULT", and the
 * algorithms the BCJSSE provider built on this name asks for), each served by BouncyCastle's own
 * implementation class.
 */
public final class ISecBouncyCastleProvider extends Provider {

    private static final long serialVersionUID = 1L;

    /** The name this provider is registered and looked up under. */
    public static final String PROVIDER_NAME = "ISECBC";

    public ISecBouncyCastleProvider() {
        // The version is a double, so the "1.78.1" in the info text is written here as 1.7801.
        super(PROVIDER_NAME, 1.7801, "ISECBC Security Provider over BouncyCastle v1.78.1");

        // BouncyCastleProvider is final and carries the name "BC": take over its service table
        // (type.algorithm -> implementation class, aliases and attributes) under this name.
        putAll(new BouncyCastleProvider());
    }
}
