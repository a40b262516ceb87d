package cn.com.brivotia.neteds.sdk.bouncycastle.jsse.provider;

import cn.com.brivotia.neteds.sdk.bouncycastle.jcajce.provider.asymmetric.x509.CertificateFactory;
import cn.com.brivotia.neteds.sdk.bouncycastle.tls.crypto.impl.external.ExternalCredentialedProvider;
import cn.com.brivotia.neteds.sdk.bouncycastle.util.encoders.Base64;

import java.io.ByteArrayInputStream;
import java.net.Socket;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.X509ExtendedKeyManager;

/**
 * A key manager over one certificate of an {@link ExternalCredentialedProvider}: the signing
 * certificate, or the encryption certificate when built with {@code encryption} true (the GM
 * suites use one of each). The private key stays with the external provider, which does the
 * private-key operations itself, so {@link #getPrivateKey(String)} gives none.
 */
public class ProvX509KeyManagerExternal extends X509ExtendedKeyManager {

    private final String alias;
    private final X509Certificate certificate;

    public ProvX509KeyManagerExternal(ExternalCredentialedProvider credentialedProvider, boolean encryption) throws CertificateException {
        // getCertificateChain accepts only this alias, so a signing and an encryption manager
        // never answer for each other's certificate.
        this.alias = encryption ? "external-enc" : "external-sign";

        String encoded = encryption ? credentialedProvider.getEncCert() : credentialedProvider.getSignCert();
        // Fail at construction rather than hand a null to the Base64 decoder.
        if (null == encoded) {
            throw new CertificateException("external provider gives no " + alias + " certificate");
        }
        // The external provider gives Base64 text. Only one certificate is read from it, and it
        // must be X.509 or the cast throws.
        this.certificate = (X509Certificate) new CertificateFactory().engineGenerateCertificate(new ByteArrayInputStream(Base64.decode(encoded)));
    }

    /**
     * The alias when the certificate's key is of the given type, otherwise null.
     */
    private String[] aliasesFor(String keyType) {
        // A match is a case-insensitive compare with the public key's algorithm. For example, "ec"
        // matches "EC". Issuers are never consulted. A null key type yields null.
        return null != keyType && keyType.equalsIgnoreCase(certificate.getPublicKey().getAlgorithm()) ? new String[]{ alias } : null;
    }

    /**
     * Null or empty keyTypes, or none matching, gives null, which means no credential is offered.
     */
    private String chooseAlias(String[] keyTypes) {
        if (null != keyTypes) {
            for (String keyType : keyTypes) {
                if (null != aliasesFor(keyType)) {
                    return alias;
                }
            }
        }
        return null;
    }

    @Override
    public String[] getClientAliases(String keyType, Principal[] issuers) {
        return aliasesFor(keyType);
    }

    @Override
    public String chooseClientAlias(String[] keyTypes, Principal[] issuers, Socket socket) {
        return chooseAlias(keyTypes);
    }

    @Override
    public String chooseEngineClientAlias(String[] keyTypes, Principal[] issuers, SSLEngine engine) {
        return chooseAlias(keyTypes);
    }

    @Override
    public String[] getServerAliases(String keyType, Principal[] issuers) {
        return aliasesFor(keyType);
    }

    @Override
    public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
        // Wrapping the single type lets servers share the client matching rule.
        return chooseAlias(new String[]{ keyType });
    }

    @Override
    public String chooseEngineServerAlias(String keyType, Principal[] issuers, SSLEngine engine) {
        return chooseAlias(new String[]{ keyType });
    }

    @Override
    public X509Certificate[] getCertificateChain(String alias) {
        // The chain is this one certificate alone, with no intermediates.
        return this.alias.equals(alias) ? new X509Certificate[]{ certificate } : null;
    }

    @Override
    public PrivateKey getPrivateKey(String alias) {
        // The key never leaves the external provider.
        return null;
    }
}
