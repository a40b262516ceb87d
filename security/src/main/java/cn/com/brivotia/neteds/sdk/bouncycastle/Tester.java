/*
 * Opens a client TLS connection through the registered JSSE provider, sends one HTTP GET request
 * and prints the first chunk of the reply. The static block registers the JCE provider and then
 * the JSSE provider, so every later lookup naming "ISECBC" or "BCJSSE" can find them. main runs
 * testRemoteServer. That method gets its trust anchors from getTrustKeyStore and its client
 * credentials from a PKCS12 file, then starts a TLSv1.3 context. testLocaleServer follows the same
 * path with a single trusted certificate, the GMTLSV1.1 protocol and no client key. Two nested
 * ExternalCredentialedProvider subclasses serve certificates, signing, decryption and SM2 key
 * exchange from keys held in memory, and createExternalKeyManagers wraps them in
 * ProvX509KeyManagerExternal instances.
 */
package cn.com.brivotia.neteds.sdk.bouncycastle;

import cn.com.brivotia.neteds.sdk.bouncycastle.asn1.x9.X9ECParameters;
import cn.com.brivotia.neteds.sdk.bouncycastle.crypto.CryptoException;
import cn.com.brivotia.neteds.sdk.bouncycastle.crypto.Digest;
import cn.com.brivotia.neteds.sdk.bouncycastle.crypto.InvalidCipherTextException;
import cn.com.brivotia.neteds.sdk.bouncycastle.crypto.Signer;
import cn.com.brivotia.neteds.sdk.bouncycastle.crypto.agreement.SM2KeyExchange;
import cn.com.brivotia.neteds.sdk.bouncycastle.crypto.digests.NullDigest;
import cn.com.brivotia.neteds.sdk.bouncycastle.crypto.ec.CustomNamedCurves;
import cn.com.brivotia.neteds.sdk.bouncycastle.crypto.engines.RSABlindedEngine;
import cn.com.brivotia.neteds.sdk.bouncycastle.crypto.engines.SM2Engine;
import cn.com.brivotia.neteds.sdk.bouncycastle.crypto.params.AsymmetricKeyParameter;
import cn.com.brivotia.neteds.sdk.bouncycastle.crypto.params.ECDomainParameters;
import cn.com.brivotia.neteds.sdk.bouncycastle.crypto.params.ECPrivateKeyParameters;
import cn.com.brivotia.neteds.sdk.bouncycastle.crypto.params.ECPublicKeyParameters;
import cn.com.brivotia.neteds.sdk.bouncycastle.crypto.params.ParametersWithID;
import cn.com.brivotia.neteds.sdk.bouncycastle.crypto.params.ParametersWithRandom;
import cn.com.brivotia.neteds.sdk.bouncycastle.crypto.params.RSAPrivateCrtKeyParameters;
import cn.com.brivotia.neteds.sdk.bouncycastle.crypto.params.SM2KeyExchangePrivateParameters;
import cn.com.brivotia.neteds.sdk.bouncycastle.crypto.params.SM2KeyExchangePublicParameters;
import cn.com.brivotia.neteds.sdk.bouncycastle.crypto.signers.PSSSigner;
import cn.com.brivotia.neteds.sdk.bouncycastle.crypto.signers.RSADigestSigner;
import cn.com.brivotia.neteds.sdk.bouncycastle.crypto.signers.SM2Signer;
import cn.com.brivotia.neteds.sdk.bouncycastle.jcajce.provider.asymmetric.ec.BCECPrivateKey;
import cn.com.brivotia.neteds.sdk.bouncycastle.jcajce.provider.asymmetric.ec.BCECPublicKey;
import cn.com.brivotia.neteds.sdk.bouncycastle.jcajce.provider.asymmetric.rsa.BCRSAPrivateCrtKey;
import cn.com.brivotia.neteds.sdk.bouncycastle.jcajce.provider.asymmetric.util.ECUtil;
import cn.com.brivotia.neteds.sdk.bouncycastle.jce.provider.ISecBouncyCastleProvider;
import cn.com.brivotia.neteds.sdk.bouncycastle.jsse.provider.BouncyCastleJsseProvider;
import cn.com.brivotia.neteds.sdk.bouncycastle.jsse.provider.ProvX509KeyManagerExternal;
import cn.com.brivotia.neteds.sdk.bouncycastle.math.ec.ECPoint;
import cn.com.brivotia.neteds.sdk.bouncycastle.tls.HashAlgorithm;
import cn.com.brivotia.neteds.sdk.bouncycastle.tls.TlsUtils;
import cn.com.brivotia.neteds.sdk.bouncycastle.tls.crypto.impl.external.ExternalCredentialedProvider;
import cn.com.brivotia.neteds.sdk.bouncycastle.util.encoders.Base64;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyManagementException;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

public class Tester {
    // Registers the JCE and JSSE providers once per JVM.
    static {

        // The name lookup skips building a second provider instance. Security.addProvider would
        // reject a provider whose name is already installed, returning -1.
        if (Security.getProvider("ISECBC") == null) {
            Security.addProvider(new ISecBouncyCastleProvider());
        }

        if (Security.getProvider("BCJSSE") == null) {
            // The JSSE provider is given the JCE provider's name, so the ISECBC registration above
            // has to come first.
            Security.addProvider(new BouncyCastleJsseProvider("ISECBC"));
        }

    }

    public static void main(String[] args) throws Exception {

        // Only the remote test runs from the command line. testLocaleServer runs only when
        // something calls it directly.
        testRemoteServer();
    }

    public static void testLocaleServer() throws CertificateException, KeyStoreException, IOException, NoSuchAlgorithmException, NoSuchProviderException, KeyManagementException {
        // Certificates are parsed by the ISECBC provider, not by the platform default. A
        // CertificateException is thrown if the decoded bytes are not a valid certificate.
        CertificateFactory cf = CertificateFactory.getInstance("X.509", "ISECBC");
        Certificate cert = cf.generateCertificate(new ByteArrayInputStream(Base64.decode("MIIB4TCCAYagAwIBAgIGAJWY30yAMAwGCCqBHM9VAYN1BQAwRTELMAkGA1UEBhMCY24xIzAhBgNVBAoMGklORk9TRUMgVGVjaG5vbG9naWVzIFNNMklEMREwDwYDVQQDDAhhcHBTTTJJRDAeFw0xNjA0MjAwMjQ3MTZaFw0yNjA0MjAwMjQ3MTZaMEUxCzAJBgNVBAYTAmNuMSMwIQYDVQQKDBpJTkZPU0VDIFRlY2hub2xvZ2llcyBTTTJJRDERMA8GA1UEAwwIYXBwU00ySUQwWTATBgcqhkjOPQIBBggqgRzPVQGCLQNCAASu6YQVj5+fJm70mbj8I/gwUm8Q4n465pNEk/o6kDQPdYFbZa7XsZxD8eeJbPdLihyVG6ObVL5ekwoGIT/acMSZo2AwXjAfBgNVHSMEGDAWgBSGtvyPwX8eRKtSZoYOCp8hpE9nUzAPBgNVHRMBAf8EBTADAQH/MAsGA1UdDwQEAwIBBjAdBgNVHQ4EFgQUhrb8j8F/HkSrUmaGDgqfIaRPZ1MwDAYIKoEcz1UBg3UFAANHADBEAiAjGiAduxgd3jursCHShLCMb8Lixxzolt+3kiAZCoJoKwIgY2b+HOjQZKzm9GrVtsBcrm/WSXUxAEzrBh/kmaA9hbQ=")));

        // load(null, null) creates an empty store. KeyStore throws KeyStoreException if
        // setCertificateEntry is called on a store that has not been loaded.
        KeyStore trustKeyStore = KeyStore.getInstance("JKS");
        trustKeyStore.load(null, null);
        trustKeyStore.setCertificateEntry("ca1", cert);


        // The PKIX trust manager accepts only server chains that lead to the one certificate
        // stored under "ca1". Any other chain fails during the handshake.
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX", "BCJSSE");
        tmf.init(trustKeyStore);

        // The protocol name is resolved by BCJSSE. Passing null key managers to init means the
        // client has no certificate to offer if the server asks for one.
        SSLContext sc = SSLContext.getInstance("GMTLSV1.1", "BCJSSE");
        // The SecureRandom comes from ISECBC under the name "DEFAULT". It throws
        // NoSuchAlgorithmException if that provider does not offer the name.
        sc.init(null, tmf.getTrustManagers(), SecureRandom.getInstance("DEFAULT", "ISECBC"));

        // createSocket only connects TCP. Under standard JSSE behaviour the handshake starts on
        // the first read or write, so handshake failures show up at the write below.
        SSLSocket sslsocket = (SSLSocket)sc.getSocketFactory().createSocket("127.0.0.1", 10444);
        // The header block ends with an empty CRLF line, which tells the server the request is
        // complete. getBytes uses the platform charset, which does not matter here because the
        // text is ASCII.
        sslsocket.getOutputStream().write("GET /index.html HTTP/1.1\r\nUser-Agent: curl/7.40.0\r\nConnection: keep-alive\r\nHost: www.baidu.com\r\n\r\n".getBytes());
        InputStream is = sslsocket.getInputStream();
        byte[] buffer = new byte[1024];
        // A single read returns whatever has arrived so far, up to 1024 bytes, or -1 if the stream
        // has ended. The rest of a longer response is never read.
        int readLen = is.read(buffer);
        System.out.println("readLen: " + readLen);
        // Only the readLen bytes read are decoded; none when the peer closed first.
        String ret = new String(buffer, 0, Math.max(readLen, 0));
        System.out.println("return: " + ret);
    }

    public static void testRemoteServer() throws Exception {
        CertificateFactory cf = CertificateFactory.getInstance("X.509", "ISECBC");
        // The trust store holds all 19 certificates embedded in getTrustKeyStore. A server chain
        // that leads to any of them is accepted.
        KeyStore trustKeyStore = getTrustKeyStore(cf);


        TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX", "BCJSSE");
        tmf.init(trustKeyStore);

        // The key manager factory comes from BCJSSE, so the key managers it produces are the ones
        // the BCJSSE SSLContext receives.
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("PKIX", "BCJSSE");

        // The provider is passed as an object, not by name, so this lookup does not depend on the
        // static registration.
        KeyStore rsa_keyStore = KeyStore.getInstance("PKCS12", new ISecBouncyCastleProvider());
        rsa_keyStore.load(new FileInputStream("/mnt/testCerts/rsa_TestUser/rsa.TestUser.pfx"), "KEYSTORE_PASSWORD".toCharArray());
        // kmf now holds key managers built from every key entry in the RSA store.
        kmf.init(rsa_keyStore, "KEYSTORE_PASSWORD".toCharArray());


        KeyStore sm2_keyStore = KeyStore.getInstance("PKCS12", new ISecBouncyCastleProvider());
        // The SM2 store is read only by the alias loop further down. Client credentials reach
        // sc.init only through kmf, which is built from the RSA store.
        sm2_keyStore.load(new FileInputStream("/mnt/testCerts/sm2_TestUser/sm2.TestUser.enc.pfx"), "KEYSTORE_PASSWORD".toCharArray());

        // The context is not usable until sc.init runs below. Creating a socket before that throws
        // IllegalStateException.
        SSLContext sc = SSLContext.getInstance("TLSv1.3", "BCJSSE");

        KeyStore.PrivateKeyEntry rsaSignKey = null;
        // The loop keeps the first alias that is a key entry and then stops. If the store holds
        // several keys, the one chosen depends on the store's enumeration order. If it holds none,
        // rsaSignKey stays null.
        Enumeration<String> rsaAliases = rsa_keyStore.aliases();
        while(rsaAliases.hasMoreElements()) {
            String alias = rsaAliases.nextElement();
            if(rsa_keyStore.isKeyEntry(alias)) {
                // The cast assumes the key entry is a private key with a certificate chain. A
                // secret-key entry would throw ClassCastException here.
                rsaSignKey = (KeyStore.PrivateKeyEntry) rsa_keyStore.getEntry(alias, new KeyStore.PasswordProtection("KEYSTORE_PASSWORD".toCharArray()));
                break;
            }
        }

        KeyStore.PrivateKeyEntry sm2SignKey = null;
        // Same selection as the RSA loop: the first key entry in enumeration order, or null if the
        // store has no key entry.
        Enumeration<String> sm2Aliases = sm2_keyStore.aliases();
        while(sm2Aliases.hasMoreElements()) {
            String alias = sm2Aliases.nextElement();
            if(sm2_keyStore.isKeyEntry(alias)) {
                sm2SignKey = (KeyStore.PrivateKeyEntry) sm2_keyStore.getEntry(alias, new KeyStore.PasswordProtection("KEYSTORE_PASSWORD".toCharArray()));
                break;
            }
        }

        // Passing kmf's managers lets the RSA certificate be offered when the server requests
        // client authentication.
        sc.init(kmf.getKeyManagers(), tmf.getTrustManagers(), SecureRandom.getInstance("DEFAULT", "ISECBC"));

        // Host and port come from the system properties tester.host and tester.port.
        // Integer.getInteger falls back to 28443 when the property is missing or not a valid
        // integer.
        SSLSocket sslsocket = (SSLSocket)sc.getSocketFactory().createSocket(System.getProperty("tester.host", "127.0.0.1"), Integer.getInteger("tester.port", 28443));
        // The 10-second read timeout makes the read below throw SocketTimeoutException instead of
        // blocking forever on a silent server.
        sslsocket.setSoTimeout(10000);
        // Writing the request is also what triggers the handshake. A handshake failure is thrown
        // from this line as an SSLException or IOException.
        sslsocket.getOutputStream().write("GET /MAuthServer HTTP/1.1\r\nUser-Agent: curl/7.40.0\r\nConnection: keep-alive\r\nHost: www.baidu.com\r\n\r\n".getBytes());
        InputStream is = sslsocket.getInputStream();
        byte[] buffer = new byte[1024];
        int readLen = is.read(buffer);
        System.out.println("readLen: " + readLen);
        // The Math.max guard turns the -1 end-of-stream result into an empty string rather than a
        // negative length.
        String ret = new String(buffer, 0, Math.max(readLen, 0));
        System.out.println("return: " + ret);
    }

    /**
     * Decodes 19 embedded Base64 DER certificates with the given factory and stores them in a new
     * in-memory JKS store under aliases "ca1" to "ca19". Each certificate is stored one alias
     * number above its variable name: cert goes to "ca1" and certN goes to "ca(N+1)". If any
     * certificate fails to parse, a CertificateException is thrown before a store exists, so no
     * partial store is returned.
     */
    private static KeyStore getTrustKeyStore(
            CertificateFactory cf) throws CertificateException, KeyStoreException, IOException, NoSuchAlgorithmException {
        // Base64.decode produces the DER bytes, and the ByteArrayInputStream feeds them to the
        // factory as one certificate per stream.
        Certificate cert = cf.generateCertificate(new ByteArrayInputStream(Base64.decode("MIICFDCCAbegAwIBAgIKPYozwkCO86Nd9TAMBggqgRzPVQGDdQUAMF0xCzAJBgNVBAYTAkNOMTAwLgYDVQQKDCdDaGluYSBGaW5hbmNpYWwgQ2VydGlmaWNhdGlvbiBBdXRob3JpdHkxHDAaBgNVBAMME0NGQ0EgVEVTVCBDUyBTTTIgQ0EwHhcNMTIwODI5MDMyOTQ2WhcNMzIwODI5MDMyOTQ2WjBdMQswCQYDVQQGEwJDTjEwMC4GA1UECgwnQ2hpbmEgRmluYW5jaWFsIENlcnRpZmljYXRpb24gQXV0aG9yaXR5MRwwGgYDVQQDDBNDRkNBIFRFU1QgQ1MgU00yIENBMFkwEwYHKoZIzj0CAQYIKoEcz1UBgi0DQgAEtTjB3O4JueYFDDOtxH678HBZbEmrsgd3BDIdGf0BekyA26n9S0/pKPnjBh/zLouS8+GB5EEnjbn4An24yo1Gv6NdMFswHwYDVR0jBBgwFoAUtdiQb1zw2DPSY71+ssONxk8SemEwDAYDVR0TBAUwAwEB/zALBgNVHQ8EBAMCAQYwHQYDVR0OBBYEFLXYkG9c8Ngz0mO9frLDjcZPEnphMAwGCCqBHM9VAYN1BQADSQAwRgIhAKwuuqoBS1bwDowWa4IU//UsvudswJYSlltqrd/PQ9q+AiEAyTUAjFdaGI+8yPdr3A93UiA38wtGPf9e6B6O/6abyWE=")));
        Certificate cert1 = cf.generateCertificate(new ByteArrayInputStream(Base64.decode("MIICTTCCAfKgAwIBAgIKZCTXgL0MKPOtBzAMBggqgRzPVQGDdQUAMF0xCzAJBgNVBAYTAkNOMTAwLgYDVQQKDCdDaGluYSBGaW5hbmNpYWwgQ2VydGlmaWNhdGlvbiBBdXRob3JpdHkxHDAaBgNVBAMME0NGQ0EgVEVTVCBDUyBTTTIgQ0EwHhcNMTIxMjI1MTIyNTA2WhcNMzIwNzIzMTIyNTA2WjBcMQswCQYDVQQGEwJDTjEwMC4GA1UECgwnQ2hpbmEgRmluYW5jaWFsIENlcnRpZmljYXRpb24gQXV0aG9yaXR5MRswGQYDVQQDDBJDRkNBIFRFU1QgU00yIE9DQTEwWTATBgcqhkjOPQIBBggqgRzPVQGCLQNCAAQzuFgJbedY55u6NToJElGWzPT+9UF1dxcopnerNO3fqRd4C1lDzz9LJZSfmMyNYakyYC+6zh9G6/aPXW1Od/RFo4GYMIGVMB8GA1UdIwQYMBaAFLXYkG9c8Ngz0mO9frLDjcZPEnphMAwGA1UdEwQFMAMBAf8wOAYDVR0fBDEwLzAtoCugKYYnaHR0cDovLzIxMC43NC40Mi4zL3Rlc3RyY2EvU00yL2NybDEuY3JsMAsGA1UdDwQEAwIBBjAdBgNVHQ4EFgQUa/4Y2o9COqa4bbMuiIM6NKLBMOEwDAYIKoEcz1UBg3UFAANHADBEAiARkDmkQ0Clio48994IUs63nA8k652O2C4+7EQs1SSbuAIgcwNUrHJyEYX8xT5BKl9TlJOefzCNNJW5Z0f3Y/SjaG0=")));
        Certificate cert2 = cf.generateCertificate(new ByteArrayInputStream(Base64.decode("MIIDQjCCAioCCQD62x6BUmHI0zANBgkqhkiG9w0BAQUFADBjMQswCQYDVQQGEwJDTjEOMAwGA1UECAwFSHVCZWkxGjAYBgNVBAoMEUluZm9zZWNUZWNobm9sb2d5MRAwDgYDVQQLDAdXdUhhblJEMRYwFAYDVQQDDA1JbmZvc2VjVGVzdENBMB4XDTE2MTAwOTA1NDQxMFoXDTQ0MDIyNTA1NDQxMFowYzELMAkGA1UEBhMCQ04xDjAMBgNVBAgMBUh1QmVpMRowGAYDVQQKDBFJbmZvc2VjVGVjaG5vbG9neTEQMA4GA1UECwwHV3VIYW5SRDEWMBQGA1UEAwwNSW5mb3NlY1Rlc3RDQTCCASIwDQYJKoZIhvcNAQEBBQADggEPADCCAQoCggEBAMP00EB5OekuNh8skFuKM5AfIinxbVrh527AcNkaCYdccd2CfiwMfu/esh/BKJX4izgKf9Zj2uz5B9rARgmfpDhCny4tfZst2P7YHfQop9LtFngRqGVmxE2NawpyP6LQb/MZVIjbCwq9KhqQ8B4OIRxkx5v9ah+pw1zcIVvSMi5VxSirbxRu45YRz55LmoF/DymUPAquNTk1cbT9+oQt2c9qK6i0JL+ge6wgdU3mfXroILbgh+ZuUO4tQZmjJ2eGG/RnHdFR+b8F4ikdtJiZnGuYjnCiCyHw6PRe4+Wvjso7Pgn04nGQ3SruhEbHDziwuRIAziYCeQFDvTlU6IvsVLcCAwEAATANBgkqhkiG9w0BAQUFAAOCAQEAo4fJwKCZpzhO6mkRcz2JAUFSmcjpb4ipXn2OHGopQuV1+cHbC+/gnLD547qfAyxuNZoiiRRxk1Vjg02A1Tg0oGE0TseJ7yd3+u0d3jP9TB8hPbRJ812TzMMpExz13ZHcZjvX5YEQJOiYNE7tvycfA5je77MY1ZLMyJKV6jXE0ym8lLO1r5lFWezjq4NlkbpXZA3zCStINgn/bFfNWrZ1nD6e8iACmpezefe3OjMRJYZj+67Xv1r0Evg/GKYgU45lrGjY+gpvU6+oUP2Yq6AkFHbkDSpLmwFQhm3hq1B8NwiMjtqKHxO29WhH7VuMLDV3s/O/skUVllCcGWQvpYk07Q==")));
        Certificate cert3 = cf.generateCertificate(new ByteArrayInputStream(Base64.decode("MIIDXzCCAkegAwIBAgILBAAAAAABIVhTCKIwDQYJKoZIhvcNAQELBQAwTDEgMB4GA1UECxMXR2xvYmFsU2lnbiBSb290IENBIC0gUjMxEzARBgNVBAoTCkdsb2JhbFNpZ24xEzARBgNVBAMTCkdsb2JhbFNpZ24wHhcNMDkwMzE4MTAwMDAwWhcNMjkwMzE4MTAwMDAwWjBMMSAwHgYDVQQLExdHbG9iYWxTaWduIFJvb3QgQ0EgLSBSMzETMBEGA1UEChMKR2xvYmFsU2lnbjETMBEGA1UEAxMKR2xvYmFsU2lnbjCCASIwDQYJKoZIhvcNAQEBBQADggEPADCCAQoCggEBAMwldpB5BngiFvXAg7aEyiie/QV2EcWtiHL8RgJDx7KKnQRfJMsuS+FggkbhUqsMgUdwbN1k0ev1LKMPgj0MK66X17YUhhB5uzsTgHeMCOFJ0mpiLx9e+pZo34knlTifBtc+ycsmWQ1z3rDI6SYOgxXG71uL0gRgykmmKPZpO/bLyCiR5Z2KYVc3rHQU3HTgOu5yLy6c+9C7v/U9AOEGM+iCK65TpjoWc4zdQQ4gOsC0p6Hpsk+QLjJg6VfLuQSSaGjlOCZgdbKfd/+RFO+uIEn8rUAVSNECMWEZXriX7613t2Saer9fwRPvm2L7DWzgVGkWqQPabumDk3F2xmmFghcCAwEAAaNCMEAwDgYDVR0PAQH/BAQDAgEGMA8GA1UdEwEB/wQFMAMBAf8wHQYDVR0OBBYEFI/wS3+oLkUkrk1Q+mOai97i3Ru8MA0GCSqGSIb3DQEBCwUAA4IBAQBLQNvAUKr+yAzv95ZURUm7lgAJQayzE4aGKAczymvmdLm6AC2upArT9fHxD4q/c2dKg8dEe3jgr25sbwMpjjM5RcOO5LlXbKr8EpbsU8Yt5CRsuZRj+9xTaGdWPoO4zzUhw8lo/s7awlOqzJCK6fBdRoyV3XpYKBovHd7NADdBj+1EbddTKJd+82cEHhXXipa0095MJ6RMG3NzdvQXmcIfeg7jLQitChws/zyrVQ4PkX4268NXSb7hLi18YIvDQVETI53O9zJrlAGomecsMx86OyXShkDOOyyGeMlhLxS67ttVb9+E7gUJTb0o2HLO02JQZR7rkpeDMdmztcpHWD9f")));
        Certificate cert4 = cf.generateCertificate(new ByteArrayInputStream(Base64.decode("MIIEvjCCA6agAwIBAgIQB3BLtxcv3UeoIkLdQ1DlYTANBgkqhkiG9w0BAQsFADBsMQswCQYDVQQGEwJVUzEVMBMGA1UEChMMRGlnaUNlcnQgSW5jMRkwFwYDVQQLExB3d3cuZGlnaWNlcnQuY29tMSswKQYDVQQDEyJEaWdpQ2VydCBIaWdoIEFzc3VyYW5jZSBFViBSb290IENBMB4XDTE5MDYyMDEyMjIwM1oXDTI5MDYyMDEyMjIwM1owczELMAkGA1UEBhMCVVMxFTATBgNVBAoTDERpZ2lDZXJ0IEluYzEZMBcGA1UECxMQd3d3LmRpZ2ljZXJ0LmNvbTEyMDAGA1UEAxMpU2VjdXJlIFNpdGUgUHJvIEV4dGVuZGVkIFZhbGlkYXRpb24gQ0EgRzIwggEiMA0GCSqGSIb3DQEBAQUAA4IBDwAwggEKAoIBAQCjVtaFuJxO2puJ4igP/DfH2KIMWR1FjTz5JBxX19aq078bo6cry5oRDgkhCDorQXoXMKs2v7es+1IkpmklsfK+8sP/LDXa+5UCuMthgjtze3gQ3+jP3OxtGyby9ETNq3vBKkyzDZuc6LW0KGI4SuPAmPfDT8xAz3pEeK/d+uAusgB0yuga4Xa6MjfERsnY8tSjNhYUbfsyTwmZrWG6l6y2w2+sts7/2kuqUAJ36oMPU9tMnxKGiik7GMiLOLKIKelNOfrBr5fNkp0F/AdeYYGMGXI8PZ2vwrjGsKevEVDFy7j+7d9aG4M7gyIekAb8dosAZH7q/pfwWB1MWMBpFDpbAgMBAAGjggFTMIIBTzAdBgNVHQ4EFgQUsZUUqNW6dIhxzZaLFzWI3/DBXfMwHwYDVR0jBBgwFoAUsT7DaQP4v0cB1JgmGggC72NkK8MwDgYDVR0PAQH/BAQDAgGGMB0GA1UdJQQWMBQGCCsGAQUFBwMBBggrBgEFBQcDAjAPBgNVHRMBAf8EBTADAQH/MDEGCCsGAQUFBwEBBCUwIzAhBggrBgEFBQcwAYYVaHR0cDovL29jc3AuZGNvY3NwLmNuME0GA1UdHwRGMEQwQqBAoD6GPGh0dHA6Ly9jcmwuZGlnaWNlcnQtY24uY29tL0RpZ2lDZXJ0SGlnaEFzc3VyYW5jZUVWUm9vdENBLmNybDBLBgNVHSAERDBCMDcGCWCGSAGG/WwCATAqMCgGCCsGAQUFBwIBFhxodHRwczovL3d3dy5kaWdpY2VydC5jb20vQ1BTMAcGBWeBDAEBMA0GCSqGSIb3DQEBCwUAA4IBAQB+euHcvpJFk5LXYpVHr2c4aKwPUTCoQZadA9BZ0uELT41zfTGKoLBmf1tLeNlFEtyhp9B+l/NoIhJ9ALfaniGjw+V9N76ix+i74esrIjTuMTqCuWQDvl18IUHWC/dK5yv2EEjSYgySdprzb87Jm9ePLGq22VvHo6Hc33Mzedsahmuh0/wjjKkaXpn6gO3NTrixcDWBbMKE3+i8+QWRC95AIDkg5sW1vnof0d8io6TXezkx5L0DY3571VJ+WUbu267V8j0szr5evh0AtvoaOML8nRY018gA2CTaX19ppC9RtAeacoh4Ad3Gh8B57+AHj30OcGp0TZ8qrRjnMGegV5Sb")));
        Certificate cert5 = cf.generateCertificate(new ByteArrayInputStream(Base64.decode("MIIDxTCCAq2gAwIBAgIQAqxcJmoLQJuPC3nyrkYldzANBgkqhkiG9w0BAQUFADBsMQswCQYDVQQGEwJVUzEVMBMGA1UEChMMRGlnaUNlcnQgSW5jMRkwFwYDVQQLExB3d3cuZGlnaWNlcnQuY29tMSswKQYDVQQDEyJEaWdpQ2VydCBIaWdoIEFzc3VyYW5jZSBFViBSb290IENBMB4XDTA2MTExMDAwMDAwMFoXDTMxMTExMDAwMDAwMFowbDELMAkGA1UEBhMCVVMxFTATBgNVBAoTDERpZ2lDZXJ0IEluYzEZMBcGA1UECxMQd3d3LmRpZ2ljZXJ0LmNvbTErMCkGA1UEAxMiRGlnaUNlcnQgSGlnaCBBc3N1cmFuY2UgRVYgUm9vdCBDQTCCASIwDQYJKoZIhvcNAQEBBQADggEPADCCAQoCggEBAMbM5XPm+9S75S0tMqbf5YE/yc0lSbZxKsPVlDRnogocsF9ppkCxxLeyj9CYpKlBWTrT3JTWPNt0OKRKzE0lgvdKpVMSOO7zSW1xkX5jtqumX8OkhPhPYlG++MXs2ziS4wblCJEMxChBVfvLWokVfnHoNb9Ncgk9vjo4UFt3MRuNs8ckRZqnrG0AFFoEt7oT61EKmEFBIk5lYYeBQVCmeVyJ3hlKV9Uu5l0cUyx+mM0aBhakaHPQNAQTXKFx01p8VdteZOE3hzBWBOURtCmAEvF5OYiiAhF8J2a3iLd48soKqDirCmTCv2ZdlYTBoSUeh10aUAsgEsxBu24LUTi4S8sCAwEAAaNjMGEwDgYDVR0PAQH/BAQDAgGGMA8GA1UdEwEB/wQFMAMBAf8wHQYDVR0OBBYEFLE+w2kD+L9HAdSYJhoIAu9jZCvDMB8GA1UdIwQYMBaAFLE+w2kD+L9HAdSYJhoIAu9jZCvDMA0GCSqGSIb3DQEBBQUAA4IBAQAcGgaX3NecnzyIZgYIVyHbIUf4KmeqvxgydkAQV8GK83rZEWWONfqe/EW1ntlMMUu4kehDLI6zeM7b41N5cdblIZQB2lWHmiRk9opmzN6cN82oNLFpmyPInngiK3BD41VHMWEZ71jFhS9OMPagMRYjyOfiZRYzy78aG6A9+MpeizGLYAiJLQwGXFK3xPkKmNEVX58Svnw2Yzi9RKR/5CYrCsSXaQ3pjOLAEFe4yHYSkVXySGnYvCoCWw9E1CAx2/S6cCZdkGCevEsXCS+0yx5DaMkHJ8HSXPfqIbloEpw8nL+e/IBcm2PN7EeqJSdnoDfzAIJ9VNep+OkuE6N36B9K")));
        // cert6 is built from the same encoded text as the only certificate trusted in
        // testLocaleServer, so both tests trust that certificate.
        Certificate cert6 = cf.generateCertificate(new ByteArrayInputStream(Base64.decode("MIIB4TCCAYagAwIBAgIGAJWY30yAMAwGCCqBHM9VAYN1BQAwRTELMAkGA1UEBhMCY24xIzAhBgNVBAoMGklORk9TRUMgVGVjaG5vbG9naWVzIFNNMklEMREwDwYDVQQDDAhhcHBTTTJJRDAeFw0xNjA0MjAwMjQ3MTZaFw0yNjA0MjAwMjQ3MTZaMEUxCzAJBgNVBAYTAmNuMSMwIQYDVQQKDBpJTkZPU0VDIFRlY2hub2xvZ2llcyBTTTJJRDERMA8GA1UEAwwIYXBwU00ySUQwWTATBgcqhkjOPQIBBggqgRzPVQGCLQNCAASu6YQVj5+fJm70mbj8I/gwUm8Q4n465pNEk/o6kDQPdYFbZa7XsZxD8eeJbPdLihyVG6ObVL5ekwoGIT/acMSZo2AwXjAfBgNVHSMEGDAWgBSGtvyPwX8eRKtSZoYOCp8hpE9nUzAPBgNVHRMBAf8EBTADAQH/MAsGA1UdDwQEAwIBBjAdBgNVHQ4EFgQUhrb8j8F/HkSrUmaGDgqfIaRPZ1MwDAYIKoEcz1UBg3UFAANHADBEAiAjGiAduxgd3jursCHShLCMb8Lixxzolt+3kiAZCoJoKwIgY2b+HOjQZKzm9GrVtsBcrm/WSXUxAEzrBh/kmaA9hbQ=")));
        Certificate cert7 = cf.generateCertificate(new ByteArrayInputStream(Base64.decode("MIICFjCCAbqgAwIBAgIUJOCJysYWrZrYyb/VMixs82aVkhowDAYIKoEcz1UBg3UFADBnMQswCQYDVQQGEwJDTjE5MDcGA1UECgww5YyX5Lqs5aSp5aiB6K+a5L+h55S15a2Q5ZWG5Yqh5pyN5Yqh5pyJ6ZmQ5YWs5Y+4MR0wGwYDVQQDDBR2VHJ1cyBTTTIgUm9vdCBDQSBHMTAeFw0yMDA5MTUwOTA0NTFaFw00NTA5MTUwOTA0NTFaMGcxCzAJBgNVBAYTAkNOMTkwNwYDVQQKDDDljJfkuqzlpKnlqIHor5rkv6HnlLXlrZDllYbliqHmnI3liqHmnInpmZDlhazlj7gxHTAbBgNVBAMMFHZUcnVzIFNNMiBSb290IENBIEcxMFkwEwYHKoZIzj0CAQYIKoEcz1UBgi0DQgAEcro+lA9zYtPKnuVyc5FEPMTGBIYm11BxNNohASR3wzFbfxJEx6FbMuOFzVX+JgO8+2vvTUBRrRrS+/AMmoWcFaNCMEAwHQYDVR0OBBYEFOKlFGJGvcbkff/95hv1Trd+MUV9MA8GA1UdEwEB/wQFMAMBAf8wDgYDVR0PAQH/BAQDAgEGMAwGCCqBHM9VAYN1BQADSAAwRQIgRaVE4ZgIPjgCPkfcNQ3HUSt7cdoE9G2au3W8S0RudJQCIQCFUY/QnAleTfmySbXY820/wbm0EdV/gKokP2JhetWGTQ==")));
        Certificate cert8 = cf.generateCertificate(new ByteArrayInputStream(Base64.decode("MIIDgjCCAyagAwIBAgIUMn1h3pKEkOLy6sMqZ+w90u9UbbEwDAYIKoEcz1UBg3UFADBnMQswCQYDVQQGEwJDTjE5MDcGA1UECgww5YyX5Lqs5aSp5aiB6K+a5L+h55S15a2Q5ZWG5Yqh5pyN5Yqh5pyJ6ZmQ5YWs5Y+4MR0wGwYDVQQDDBR2VHJ1cyBTTTIgUm9vdCBDQSBHMTAeFw0yMDA5MTUwOTEzMzdaFw00MDA5MTUwOTEzMzdaMGYxCzAJBgNVBAYTAkNOMTkwNwYDVQQKDDDljJfkuqzlpKnlqIHor5rkv6HnlLXlrZDllYbliqHmnI3liqHmnInpmZDlhazlj7gxHDAaBgNVBAMME3ZUcnVzIFNNMiBPViBTU0wgQ0EwWTATBgcqhkjOPQIBBggqgRzPVQGCLQNCAASqX/5HAFdXrM2e+shuZSap7VvUu+lNJ3JJcV46HA2yRYySUs78OlYWmnBeM33e3cLZ86cPJC4rApAWsVQqShQko4IBrTCCAakwHQYDVR0OBBYEFOKO96GzlWWDUtbBNxnB3nEXBaSqMB8GA1UdIwQYMBaAFOKlFGJGvcbkff/95hv1Trd+MUV9MBIGA1UdEwEB/wQIMAYBAf8CAQAwDgYDVR0PAQH/BAQDAgEGMB0GA1UdJQQWMBQGCCsGAQUFBwMBBggrBgEFBQcDAjCBkQYIKwYBBQUHAQEEgYQwgYEwOQYIKwYBBQUHMAGGLWh0dHA6Ly92dG9jc3AtQ0ROLml0cnVzLmNvbS5jbi9vY3NwL29jc3Avb2NzcDBEBggrBgEFBQcwAoY4aHR0cDovL3Z0Y2EtY2FmaWxlcy5pdHJ1cy5jb20uY24vY2EvdlRydXNTTTJSb290Q0FHMS5jZXIwSgYDVR0fBEMwQTA/oD2gO4Y5aHR0cDovL3Z0Y2EtY2FmaWxlcy5pdHJ1cy5jb20uY24vY3JsL3ZUcnVzU00yUm9vdENBRzEuY3JsMEQGA1UdIAQ9MDswOQYEVR0gADAxMC8GCCsGAQUFBwIBFiNodHRwczovL3d3dy5pdHJ1cy5jb20uY24vcmVwb3NpdG9yeTAMBggqgRzPVQGDdQUAA0gAMEUCIEERqAbgeLAM/QYizQvPaDiFuzwEbSdugHKOOujjMqZNAiEAtIFinD+vEkbSjqKQ4FoLe38olo3WfE+KElk+Pjw1roQ=")));
        Certificate cert9 = cf.generateCertificate(new ByteArrayInputStream(Base64.decode("MIIDAjCCAeqgAwIBAgIGAMHjwE8gMA0GCSqGSIb3DQEBCwUAMBExDzANBgNVBAoMBlJTQV82MTAeFw0xODExMDYwODIyNTJaFw0yODExMDYwODIyNTJaMBExDzANBgNVBAoMBlJTQV82MTCCASIwDQYJKoZIhvcNAQEBBQADggEPADCCAQoCggEBAIB+//ZQz4eHgDEwcXHgEkRglUySRrWzvpN42OcGb1WgI0qCad7+bfLmNUq9uwaRlEK7MyIvajSMDKhrFUl41OtXftOv+7O53K/0ArLDTCNb8EacTNVMfKhekIKskvcSDL+jIcxXkLdzIflUHgVYwkWLtBEQcOrpawAGUpQQDGbkUfekzocCZNOEfD2QxeynS94LMm6oyjV+TYW+rSk22FxVXiQXU/rQ5i9GvnbFMBUT2dmlWTiEwTFIzfTgJCZkzixXan/YMZKu8WFAaMoa1UU8wiiOrlvMVlxKCERdEHyA9Rd4iGERXgvJfazhEB2ZYhQaIEXyfqD7F6oeolUuziUCAwEAAaNgMF4wHwYDVR0jBBgwFoAUnMqjAYP+H5RYePd170qDzAi9D/swDwYDVR0TAQH/BAUwAwEB/zALBgNVHQ8EBAMCAQYwHQYDVR0OBBYEFJzKowGD/h+UWHj3de9Kg8wIvQ/7MA0GCSqGSIb3DQEBCwUAA4IBAQBpYXXxQlruKQ13A0T0sUcw0K0x98HpY2KWakMvuB1Q7B71b2HUXRv7qXMsW7Suy5sLf+oRHEE4mD1rfuQgntnbLFwm9YprffFg07KZX2ddFQZQ0/yMf4EZhdrxdzRaMI8X+Z80qpYw4rr1gHQIQ3JWBh12LgNUTc5JnTKdvEAJtsKOko1r/3Px1GpTCpos4wfsUmwKI41ARHKsbJrPrY9Crl7I6M3EgFuelv+BdVCUSege0bBXPTXGnWvq50cQs+Si49jKgsdSBf7xk1o/RShkuXisMpXcThDCcZdzAPN/aI4IvvBskEySERNz9T32D0+WKVSerUSL90djJkzuz0U1")));
        Certificate cert10 = cf.generateCertificate(new ByteArrayInputStream(Base64.decode("MIIBuDCCAVygAwIBAgIGAJz4I07VMAwGCCqBHM9VAYN1BQAwMDELMAkGA1UEBhMCY24xEDAOBgNVBAoMB2luZm9zZWMxDzANBgNVBAMMBmNhNjFnbTAeFw0xNzA1MDMwMTIxMDNaFw0yNzA1MDMwMTIxMDNaMDAxCzAJBgNVBAYTAmNuMRAwDgYDVQQKDAdpbmZvc2VjMQ8wDQYDVQQDDAZjYTYxZ20wWTATBgcqhkjOPQIBBggqgRzPVQGCLQNCAARq9q3ibp/VJOkzKKGQM4L9qVNi55BG7Ohebh1bhu/ZspSD6t5qaQeM07u9Zen4aejBRECd2j7i+HRWwI9NAxh7o2AwXjAfBgNVHSMEGDAWgBRsprkNWXBPrpX9tHiZrmt/AyQX9jAPBgNVHRMBAf8EBTADAQH/MAsGA1UdDwQEAwIBBjAdBgNVHQ4EFgQUbKa5DVlwT66V/bR4ma5rfwMkF/YwDAYIKoEcz1UBg3UFAANIADBFAiEA6BwRdaQKcFlIKLbFMI/zHKaJNomNQdTI2SJ7laVCO2ICIGEnAfm8wGK+rFbi5P9Elf87x1Q8vmasb6g2mqhTYJIk")));

        // Certificates with RSA keys and certificates with EC keys are mixed in one store. The
        // PKIX trust manager picks the matching anchor by issuer, whatever the key type.
        Certificate cert11 = cf.generateCertificate(new ByteArrayInputStream(Base64.decode("MIIFFjCCAv6gAwIBAgIRAJErCErPDBinU/bWLiWnX1owDQYJKoZIhvcNAQELBQAwTzELMAkGA1UEBhMCVVMxKTAnBgNVBAoTIEludGVybmV0IFNlY3VyaXR5IFJlc2VhcmNoIEdyb3VwMRUwEwYDVQQDEwxJU1JHIFJvb3QgWDEwHhcNMjAwOTA0MDAwMDAwWhcNMjUwOTE1MTYwMDAwWjAyMQswCQYDVQQGEwJVUzEWMBQGA1UEChMNTGV0J3MgRW5jcnlwdDELMAkGA1UEAxMCUjMwggEiMA0GCSqGSIb3DQEBAQUAA4IBDwAwggEKAoIBAQC7AhUozPaglNMPEuyNVZLD+ILxmaZ6QoinXSaqtSu5xUyxr45r+XXIo9cPR5QUVTVXjJ6oojkZ9YI8QqlObvU7wy7bjcCwXPNZOOftz2nwWgsbvsCUJCWH+jdxsxPnHKzhm+/b5DtFUkWWqcFTzjTIUu61ru2P3mBw4qVUq7ZtDpelQDRrK9O8ZutmNHz6a4uPVymZ+DAXXbpyb/uBxa3Shlg9F8fnCbvxK/eG3MHacV3URuPMrSXBiLxgZ3Vms/EY96Jc5lP/Ooi2R6X/ExjqmAl3P51T+c8B5fWmcBcUr2Ok/5mzk53cU6cG/kiFHaFpriV1uxPMUgP17VGhi9sVAgMBAAGjggEIMIIBBDAOBgNVHQ8BAf8EBAMCAYYwHQYDVR0lBBYwFAYIKwYBBQUHAwIGCCsGAQUFBwMBMBIGA1UdEwEB/wQIMAYBAf8CAQAwHQYDVR0OBBYEFBQusxe3WFbLrlAJQOYfr52LFMLGMB8GA1UdIwQYMBaAFHm0WeZ7tuXkAXOACIjIGlj26ZtuMDIGCCsGAQUFBwEBBCYwJDAiBggrBgEFBQcwAoYWaHR0cDovL3gxLmkubGVuY3Iub3JnLzAnBgNVHR8EIDAeMBygGqAYhhZodHRwOi8veDEuYy5sZW5jci5vcmcvMCIGA1UdIAQbMBkwCAYGZ4EMAQIBMA0GCysGAQQBgt8TAQEBMA0GCSqGSIb3DQEBCwUAA4ICAQCFyk5HPqP3hUSFvNVneLKYY611TR6WPTNlclQtgaDqw+34IL9fzLdwALduO/ZelN7kIJ+m74uyA+eitRY8kc607TkC53wlikfmZW4/RvTZ8M6UK+5UzhK8jCdLuMGYL6KvzXGRSgi3yLgjewQtCPkIVz6D2QQzCkcheAmCJ8MqyJu5zlzyZMjAvnnAT45tRAxekrsu94sQ4egdRCnbWSDtY7kh+BImlJNXoB1lBMEKIq4QDUOXoRgffuDghje1WrG9ML+Hbisq/yFOGwXD9RiX8F6sw6W4avAuvDszue5L3sz85K+EC4Y/wFVDNvZo4TYXao6Z0f+lQKc0t8DQYzk1OXVu8rp2yJMC6alLbBfODALZvYH7n7do1AZls4I9d1P4jnkDrQoxB3UqQ9hVl3LEKQ73xF1OyK5GhDDX8oVfGKF5u+decIsH4YaTw7mP3GFxJSqv3+0lUFJoi5Lc5da149p90IdshCExroL1+7mryIkXPeFM5TgO9r0rvZaBFOvV2z0gp35Z0+L4WPlbuEjN/lxPFin+HlUjr8gRsI3qfJOQFy/9rKIJR0Y/8Omwt/8oTWgy1mdeHmmjk7j1nYsvC9JSQ6ZvMldlTTKB3zhThV1+XWYp6rjd5JW1zbVWEkLNxE7GJThEUG3szgBVGP7pSWTUTsqXnLRbwHOoq7hHwg==")));
        Certificate cert12 = cf.generateCertificate(new ByteArrayInputStream(Base64.decode("MIIFazCCA1OgAwIBAgIRAIIQz7DSQONZRGPgu2OCiwAwDQYJKoZIhvcNAQELBQAwTzELMAkGA1UEBhMCVVMxKTAnBgNVBAoTIEludGVybmV0IFNlY3VyaXR5IFJlc2VhcmNoIEdyb3VwMRUwEwYDVQQDEwxJU1JHIFJvb3QgWDEwHhcNMTUwNjA0MTEwNDM4WhcNMzUwNjA0MTEwNDM4WjBPMQswCQYDVQQGEwJVUzEpMCcGA1UEChMgSW50ZXJuZXQgU2VjdXJpdHkgUmVzZWFyY2ggR3JvdXAxFTATBgNVBAMTDElTUkcgUm9vdCBYMTCCAiIwDQYJKoZIhvcNAQEBBQADggIPADCCAgoCggIBAK3oJHP0FDfzm54rVygch77ct984kIxuPOZXoHj3dcKi/vVqbvYATyjb3miGbESTtrFj/RQSa78f0uoxmyF+0TM8ukj13Xnfs7j/EvEhmkvBioZxaUpmZmyPfjxwv60pIgbz5MDmgK7iS4+3mX6UA5/TR5d8mUgjU+g4rk8Kb4Mu0UlXjIB0ttov0DiNewNwIRt18jA8+o+u3dpjq+sWT8KOEUt+zwvo/7V3LvSye0rgTBIlDHCNAymg4VMk7BPZ7hm/ELNKjD+Jo2FR3qyHB5T0Y3HsLuJvW5iB4YlcNHlsdu87kGJ55tukmi8mxdAQ4Q7e2RCOFvu396j3x+UCB5iPNgiV5+I3lg02dZ77DnKxHZu8A/lJBdiB3QW0KtZB6awBdpUKD9jf1b0SHzUvKBds0pjBqAlkd25HN7rOrFleaJ1/ctaJxQZBKT5ZPt0m9STJEadao0xAH0ahmbWnOlFuhjuefXKnEgV4We0+UXgVCwOPjdAvBbI+e0ocS3MFEvzG6uBQE3xDk3SzynTnjh8BCNAw1FtxNrQHusEwMFxIt4I7mKZ9YIqioymCzLq9gwQbooMDQaHWBfEbwrbwqHyGO0aoSCqI3Haadr8faqU9GY/rOPNk3sgrDQoo//fb4hVC1CLQJ13hef4Y53CIrU7m2Ys6xt0nUW7/vGT1M0NPAgMBAAGjQjBAMA4GA1UdDwEB/wQEAwIBBjAPBgNVHRMBAf8EBTADAQH/MB0GA1UdDgQWBBR5tFnme7bl5AFzgAiIyBpY9umbbjANBgkqhkiG9w0BAQsFAAOCAgEAVR9YqbyyqFDQDLHYGmkgJykIrGF1XIpu+ILlaS/V9lZLubhzEFnTIZd+50xx+7LSYK05qAvqFyFWhfFQDlnrzuBZ6brJFe+GnY+EgPbk6ZGQ3BebYhtF8GaV0nxvwuo77x/Py9auJ/GpsMiu/X1+mvoiBOv/2X/qkSsisRcOj/KKNFtY2PwByVS5uCbMiogziUwthDyC3+6WVwW6LLv3xLfHTjuCvjHIInNzktHCgKQ5ORAzI4JMPJ+GslWYHb4phowim57iaztXOoJwTdwJx4nLCgdNbOhdjsnvzqvHu7UrTkXWStAmzOVyyghqpZXjFaH3pO3JLF+l+/+sKAIuvtd7u+Nxe5AW0wdeRlN8NwdCjNPElpzVmbUq4JUagEiuTDkHzsxHpFKVK7q4+63SM1N95R1NbdWhscdCb+ZAJzVcoyi3B43njTOQ5yOf+1CceWxG1bQVs5ZufpsMljq4Ui0/1lvh+wjChP4kqKOJ2qxq4RgqsahDYVvTH9w7jXbyLeiNdd8XM2w9U/t7y0Ff/9yi0GE44Za4rF2LN9d11TPAmRGunUHBcnWEvgJBQl9nJEiU0Zsnvgc/ubhPgXRR4Xq37Z0j4r7g1SgEEzwxA57demyPxgcYxn/eR44/KJ4EBs+lVDR3veyJm+kXQ99b21/+jh5Xos1AnX5iItreGCc=")));
        Certificate cert13 = cf.generateCertificate(new ByteArrayInputStream(Base64.decode("MIIEFzCCAv+gAwIBAgIQB/LzXIeod6967+lHmTUlvTANBgkqhkiG9w0BAQwFADBhMQswCQYDVQQGEwJVUzEVMBMGA1UEChMMRGlnaUNlcnQgSW5jMRkwFwYDVQQLExB3d3cuZGlnaWNlcnQuY29tMSAwHgYDVQQDExdEaWdpQ2VydCBHbG9iYWwgUm9vdCBDQTAeFw0yMTA0MTQwMDAwMDBaFw0zMTA0MTMyMzU5NTlaMFYxCzAJBgNVBAYTAlVTMRUwEwYDVQQKEwxEaWdpQ2VydCBJbmMxMDAuBgNVBAMTJ0RpZ2lDZXJ0IFRMUyBIeWJyaWQgRUNDIFNIQTM4NCAyMDIwIENBMTB2MBAGByqGSM49AgEGBSuBBAAiA2IABMEbxppbmNmkKaDp1AS12+umsmxVwP/tmMZJLwYnUcu/cMEFesOxnYeJuq20ExfJqLSDyLiQ0cx0NTY8g3KwtdD3ImnI8YDEe0CPz2iHJlw5ifFNkU3aiYvkA8ND5b8vc6OCAYIwggF+MBIGA1UdEwEB/wQIMAYBAf8CAQAwHQYDVR0OBBYEFAq8CCkXjKU5bXoOzjPHLrPt+8N6MB8GA1UdIwQYMBaAFAPeUDVW0Uy7ZvCj4hsbw5eyPdFVMA4GA1UdDwEB/wQEAwIBhjAdBgNVHSUEFjAUBggrBgEFBQcDAQYIKwYBBQUHAwIwdgYIKwYBBQUHAQEEajBoMCQGCCsGAQUFBzABhhhodHRwOi8vb2NzcC5kaWdpY2VydC5jb20wQAYIKwYBBQUHMAKGNGh0dHA6Ly9jYWNlcnRzLmRpZ2ljZXJ0LmNvbS9EaWdpQ2VydEdsb2JhbFJvb3RDQS5jcnQwQgYDVR0fBDswOTA3oDWgM4YxaHR0cDovL2NybDMuZGlnaWNlcnQuY29tL0RpZ2lDZXJ0R2xvYmFsUm9vdENBLmNybDA9BgNVHSAENjA0MAsGCWCGSAGG/WwCATAHBgVngQwBATAIBgZngQwBAgEwCAYGZ4EMAQICMAgGBmeBDAECAzANBgkqhkiG9w0BAQwFAAOCAQEAR1mBf9QbH7Bx9phdGLqYR5iwfnYr6v8ai6wms0KNMeZK6BnQ79oU59cUkqGS8qcuLa/7Hfb7U7CKP/zYFgrpsC62pQsYkDUmotr2qLcy/JUjS8ZFucTP5Hzu5sn4kL1y45nDHQsFfGqXbbKrAjbYwrwsAZI/BKOLdRHHuSm8EdCGupK8JvllyDfNJvaGEwwEqonleLHBTnm8dqMLUeTF0J5q/hosVq4GNiejcxwIfZMy0MJEGdqN9A57HSgDKwmKdsp33Id6rHtSJlWncg+d0ohP/rEhxRqhqjn1VtvChMQ1H3Dau0bwhr9kAMQ+959GG50jBbl9s08PqUU643QwmA==")));
        Certificate cert14 = cf.generateCertificate(new ByteArrayInputStream(Base64.decode("MIIByDCCAWygAwIBAgIGAPYdnXmbMAwGCCqBHM9VAYN1BQAwODELMAkGA1UEBhMCQ04xEjAQBgNVBAoMCUNTREMgVGVzdDEVMBMGA1UEAwwMUm9vdCBDQSBUZXN0MB4XDTE1MDQwOTA4MjA1N1oXDTI1MDQwOTA4MjA1N1owODELMAkGA1UEBhMCQ04xEjAQBgNVBAoMCUNTREMgVGVzdDEVMBMGA1UEAwwMUm9vdCBDQSBUZXN0MFkwEwYHKoZIzj0CAQYIKoEcz1UBgi0DQgAEAqSQKtDEnvNc3MhwF8tYEU+e+IWLrsywR0F52jbxpZdD4PquqE/6S24RKB21URMKyOX1ARtfcWMhvF4SaxoptqNgMF4wHwYDVR0jBBgwFoAUl6h4qVXHzIpR5Hiyj6bEdhSGnowwDwYDVR0TAQH/BAUwAwEB/zALBgNVHQ8EBAMCAQYwHQYDVR0OBBYEFJeoeKlVx8yKUeR4so+mxHYUhp6MMAwGCCqBHM9VAYN1BQADSAAwRQIhAK0jIF1T/ZVQ8bxqcIo+PN3cbBqG5ko2AH68PgceYt87AiBp2qoZhZH+xJWUW9vLpBkNszaMuo4DvzWG59ppRs7QyQ==")));
        Certificate cert15 = cf.generateCertificate(new ByteArrayInputStream(Base64.decode("MIIBxzCCAWugAwIBAgIFWfSXw0gwDAYIKoEcz1UBg3UFADA3MQswCQYDVQQGEwJDTjEZMBcGA1UECgwQU00yIENPTU1CTktURVNUMTENMAsGA1UEAwwEUk9PVDAgFw0xODA2MjYwODAxMzRaGA8yMTE4MDYyNjA4MDEzNFowNzELMAkGA1UEBhMCQ04xGTAXBgNVBAoMEFNNMiBDT01NQk5LVEVTVDExDTALBgNVBAMMBFJPT1QwWTATBgcqhkjOPQIBBggqgRzPVQGCLQNCAAR0vg7MK6omL7gGfycIYrNXF0i89iSLENT9kRt4M8TKwi2DW3Te4x5Q3DDGYd8wn8bk8NjhmZ6tF22fi/tnlSlao2AwXjAfBgNVHSMEGDAWgBQ0R0M6v1Elx6iIburA/vbMPO4WcjAPBgNVHRMBAf8EBTADAQH/MAsGA1UdDwQEAwIBBjAdBgNVHQ4EFgQUNEdDOr9RJceoiG7qwP72zDzuFnIwDAYIKoEcz1UBg3UFAANIADBFAiEAgtIJEksKi/KiE+sh+/Muh5zoE722Ayd45UlIVTmcVrECICf+gTeNjT7klvE+PBzo8fwdqRozWjmck/pK6ouNyKmQ")));
        Certificate cert16 = cf.generateCertificate(new ByteArrayInputStream(Base64.decode("MIIB6zCCAY+gAwIBAgIGAXKnMMauMAwGCCqBHM9VAYN1BQAwSTELMAkGA1UEBhMCQ04xDjAMBgNVBAoTBUdNU1NMMRAwDgYDVQQLEwdQS0kvU00yMRgwFgYDVQQDEw9Sb290Q0EgZm9yIFRlc3QwIhgPMjAxNTEyMzExNjAwMDBaGA8yMDM1MTIzMDE2MDAwMFowSzELMAkGA1UEBhMCQ04xDjAMBgNVBAoTBUdNU1NMMRAwDgYDVQQLEwdQS0kvU00yMRowGAYDVQQDExFNaWRkbGVDQSBmb3IgVGVzdDBZMBMGByqGSM49AgEGCCqBHM9VAYItA0IABA4uB1fiqJjs1uR6bFIrtxvLFuoU0x+uPPxrslzodyTG1Mj9dJpm4AUjT9q2bL4cj7H73qWJNpwArnZr7fCc3A2jWzBZMBsGA1UdIwQUMBKAEJxp7A+6GjnFr+gk67KcEgQwGQYDVR0OBBIEEPl/VbQnlDNiplbKb8xdGv8wDwYDVR0TAQH/BAUwAwEB/zAOBgNVHQ8BAf8EBAMCAMYwDAYIKoEcz1UBg3UFAANIADBFAiA31tn0qKz6G0YgGjWd6/ULMyqfTzoL82Y7EkvxbOpX/AIhAKCJYkDp62cvbKvj/Njc2dIe5BN+DGhO5JOhIyo4oWE3")));
        Certificate cert17 = cf.generateCertificate(new ByteArrayInputStream(Base64.decode("MIIBzTCCAXCgAwIBAgIGAXKnMKNyMAwGCCqBHM9VAYN1BQAwSTELMAkGA1UEBhMCQ04xDjAMBgNVBAoTBUdNU1NMMRAwDgYDVQQLEwdQS0kvU00yMRgwFgYDVQQDEw9Sb290Q0EgZm9yIFRlc3QwIhgPMjAxNTEyMzExNjAwMDBaGA8yMDM1MTIzMDE2MDAwMFowSTELMAkGA1UEBhMCQ04xDjAMBgNVBAoTBUdNU1NMMRAwDgYDVQQLEwdQS0kvU00yMRgwFgYDVQQDEw9Sb290Q0EgZm9yIFRlc3QwWTATBgcqhkjOPQIBBggqgRzPVQGCLQNCAATj+apYlL+ddWXZ7+mFZXZJGbcJFXUN+Fszz6humeyWZP4qEEr2N0+aZdwo/21ft232yo0jPLzdscKB261zSQXSoz4wPDAZBgNVHQ4EEgQQnGnsD7oaOcWv6CTrspwSBDAPBgNVHRMBAf8EBTADAQH/MA4GA1UdDwEB/wQEAwIAxjAMBggqgRzPVQGDdQUAA0kAMEYCIQCEnW5BlQh0vmsOLxSoXYc/7zs++wWyFc1tnBHENR4ElwIhAI1Lwu6in1ruflZhzseWulXwcITf3bm/Y5X1g1XFWQUH")));
        Certificate cert18 = cf.generateCertificate(new ByteArrayInputStream(Base64.decode("MIIDXDCCAkQCCQD5ZMsW7zjyaTANBgkqhkiG9w0BAQUFADBwMQswCQYDVQQGEwJjbjEOMAwGA1UECAwFaHViZWkxDjAMBgNVBAcMBXd1aGFuMQ0wCwYDVQQKDARpbmZvMQ4wDAYDVQQLDAV5b3VtdTENMAsGA1UEAwwEcm9vdDETMBEGCSqGSIb3DQEJARYEcWlhbzAeFw0xNTA5MDgwNzUyMjNaFw0yNTA5MDUwNzUyMjNaMHAxCzAJBgNVBAYTAmNuMQ4wDAYDVQQIDAVodWJlaTEOMAwGA1UEBwwFd3VoYW4xDTALBgNVBAoMBGluZm8xDjAMBgNVBAsMBXlvdW11MQ0wCwYDVQQDDARyb290MRMwEQYJKoZIhvcNAQkBFgRxaWFvMIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAybUHFYLYvIJiXCsRYr3F3F5rwBXwGkUr4fBiaOTmezvOy/rJo+tqY2KcO5jkGeTZGv+EGXK/1BgRbIKLueTPK0pLzIYA6RFFLvRFqrGKmOoCrSOj0wBC0lyIY9vYxqNdCOpjU0lELBOXBD9wn7zzjtzAOcqALvqxz+xTx6TooFBsUg1QuORn8rcSPxE+WGoZbU8MUyKyeEWNstIjFGQ/ybBWGXghnTKV4ivwhEubddWoxIAtF0HYKSX12M0b9k4UXJc43pUdlIGvo3RtSZtPzhRAQgwKS7Y1/SLN08imrDQr4O4zZ+89SdxXazB6HE6P3NrIsxn2IyNwE7+TbNagCQIDAQABMA0GCSqGSIb3DQEBBQUAA4IBAQAAobFXli6a6YlIShghkD+0bR6Vzptw7Oxy2bW6l+zyJdpwwuepkie2guRgBgM3YPDszMHE8psI8kROJKiSuYF/eTJIFdtcA8+Bu3v/wgMjIAtao4FXa+QGnw/Jmv2IXtouWUsqw+zxlnJX6z4iNov24K3tR77aMmKi5RBrWbpmaRMEkc0F30UMi0+tOABkAY6o963chtguIYIMx2jIGdVq8UR5COdmZur3ErxMvdQlIZMNo1EYqYcXwNVss+gFWeViG/MWr04Qq30eJMvNxw0qf5qkP1pvD0wfx++fN7u1mDsTnrcQWgd5+fqLgagTPoAm05GR/okhfSO0Mwk5Rh3K")));

        // The store lives only in memory and is never written to disk. load(null, null) is
        // required before any entry can be added.
        KeyStore trustKeyStore = KeyStore.getInstance("JKS");
        trustKeyStore.load(null, null);
        // setCertificateEntry replaces any entry that already uses the same alias. Every alias
        // here is different, so all 19 certificates are kept.
        trustKeyStore.setCertificateEntry("ca1", cert);
        trustKeyStore.setCertificateEntry("ca2", cert1);
        trustKeyStore.setCertificateEntry("ca3", cert2);
        trustKeyStore.setCertificateEntry("ca4", cert3);
        trustKeyStore.setCertificateEntry("ca5", cert4);
        trustKeyStore.setCertificateEntry("ca6", cert5);
        trustKeyStore.setCertificateEntry("ca7", cert6);
        trustKeyStore.setCertificateEntry("ca8", cert7);
        trustKeyStore.setCertificateEntry("ca9", cert8);
        trustKeyStore.setCertificateEntry("ca10", cert9);
        trustKeyStore.setCertificateEntry("ca11", cert10);
        trustKeyStore.setCertificateEntry("ca12", cert11);
        trustKeyStore.setCertificateEntry("ca13", cert12);
        trustKeyStore.setCertificateEntry("ca14", cert13);
        trustKeyStore.setCertificateEntry("ca15", cert14);
        trustKeyStore.setCertificateEntry("ca16", cert15);
        trustKeyStore.setCertificateEntry("ca17", cert16);
        trustKeyStore.setCertificateEntry("ca18", cert17);
        trustKeyStore.setCertificateEntry("ca19", cert18);
        return trustKeyStore;
    }

    /**
     * Returns one RSA-backed key manager when either encryption argument is null, and two
     * SM2-backed key managers otherwise. The RSA branch is taken even when encCert is set but
     * encPrivateKey is null. The signing arguments are passed through without any null check.
     */
    private static KeyManager[] createExternalKeyManagers(X509Certificate signCert, PrivateKey signPrivateKey, X509Certificate encCert, PrivateKey encPrivateKey) throws GeneralSecurityException {
        // Without an encryption certificate and key, fall back to a single RSA signing key manager.
        if (null == encCert || null == encPrivateKey) {
            TestRSAExternalCredentialedProvider externalCredentialedProvider = new TestRSAExternalCredentialedProvider(signCert, signPrivateKey);
            ProvX509KeyManagerExternal externalKeyManager = new ProvX509KeyManagerExternal(externalCredentialedProvider, false);
            return new ProvX509KeyManagerExternal[]{ externalKeyManager };
        } else {
            TestSM2ExternalCredentialedProvider externalCredentialedProvider = new TestSM2ExternalCredentialedProvider(signCert, encCert, signPrivateKey, encPrivateKey);
            // Both managers share one provider instance, so they sign and decrypt with the same
            // keys. They differ only in the boolean passed to ProvX509KeyManagerExternal.
            ProvX509KeyManagerExternal externalKeyManager = new ProvX509KeyManagerExternal(externalCredentialedProvider, false);
            ProvX509KeyManagerExternal externalKeyManager2 = new ProvX509KeyManagerExternal(externalCredentialedProvider, true);
            return new ProvX509KeyManagerExternal[]{ externalKeyManager, externalKeyManager2 };
        }
    }

    /**
     * Holds separate signing and encryption certificate and key pairs, set once in the
     * constructor. The signing key is used by signHash. The encryption key is used by decrypt and
     * serves as the long-term key in generateKeyExchange.
     */
    final private static class TestSM2ExternalCredentialedProvider extends ExternalCredentialedProvider {
        private X509Certificate signCert;
        private X509Certificate encCert;
        private PrivateKey signPrivateKey;
        private PrivateKey encPrivateKey;

        public TestSM2ExternalCredentialedProvider(X509Certificate signCert, X509Certificate encCert, PrivateKey signPrivateKey, PrivateKey encPrivateKey) {
            this.signCert = signCert;
            this.encCert = encCert;
            this.signPrivateKey = signPrivateKey;
            this.encPrivateKey = encPrivateKey;
        }

        /**
         * Returns the signing certificate as Base64 of its DER encoding. If encoding fails, the
         * stack trace is printed and null is returned, so callers must handle null.
         */
        @Override
        public String getSignCert() {
            try {
                return Base64.toBase64String(signCert.getEncoded());
            } catch (CertificateEncodingException e) {
                e.printStackTrace();
            }

            return null;
        }

        /**
         * Same as getSignCert, but encodes the encryption certificate.
         */
        @Override
        public String getEncCert() {
            try {
                return Base64.toBase64String(encCert.getEncoded());
            } catch (CertificateEncodingException e) {
                e.printStackTrace();
            }

            return null;
        }

        /**
         * The bytes in plain are run through SM2 in decryption mode (init with false) using the
         * encryption private key. A new engine is built on each call, so no state carries over
         * between calls. A bad ciphertext or a non-EC key prints a stack trace and returns null.
         */
        @Override
        public byte[] decrypt(byte[] plain) {
            try {
                // ECUtil turns the JCA key into the low-level EC parameter that SM2Engine needs.
                // It throws InvalidKeyException for a key that is not EC.
                AsymmetricKeyParameter privateKey = ECUtil.generatePrivateKeyParameter(encPrivateKey);
                SM2Engine engine = new SM2Engine();
                engine.init(false, privateKey);
                return engine.processBlock(plain, 0, plain.length);
            } catch (InvalidCipherTextException e) {
                e.printStackTrace();
            } catch (InvalidKeyException e) {
                e.printStackTrace();
            }

            return null;
        }

        /**
         * Signs with the SM2 signing key. SM2Signer digests whatever update receives together with
         * its identity-derived prefix, so hash is treated as message input rather than a finished
         * digest. Any failure prints a stack trace and returns null.
         */
        @Override
        public byte[] signHash(byte[] hash) {
            Signer sm2Signer = new SM2Signer();
            try {
                AsymmetricKeyParameter privateKey = ECUtil.generatePrivateKeyParameter(signPrivateKey);

                // No ParametersWithID is given, so the signer's default identity applies.
                // "DEFAULT" is looked up across all registered providers, and
                // NoSuchAlgorithmException is thrown if none of them offers it.
                sm2Signer.init(true, new ParametersWithRandom(privateKey, SecureRandom.getInstance("DEFAULT")));
                sm2Signer.update(hash, 0, hash.length);

                // generateSignature returns the signature in the signer's default encoding.
                return sm2Signer.generateSignature();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (CryptoException e) {
                e.printStackTrace();
            } catch (InvalidKeyException e) {
                e.printStackTrace();
            }

            return null;
        }

        /**
         * Returns null for every input. This provider has no PSS signing path.
         */
        @Override
        public byte[] signHashWithPSS(byte[] hash, Digest digest, SecureRandom rnd) {
            return null;
        }

        /**
         * Runs SM2 key agreement using the server's ephemeral and certificate public keys, given
         * as encoded curve points, and a fresh local ephemeral pair. It returns the agreed key and
         * the local ephemeral public point. clientCertPubKey and keyLen are not read, and the key
         * length is fixed at 384 bits.
         */
        @Override
        public List<byte[]> generateKeyExchange(byte[] serverTempPubKey, byte[] serverCertPubKey, byte[] clientCertPubKey, byte[] serverUserID, byte[] clientUserID, int keyLen) {
            // Domain parameters are rebuilt from the named curve, so every point and scalar below
            // must belong to sm2p256v1.
            X9ECParameters x9Params = CustomNamedCurves.getByName("sm2p256v1");
            ECDomainParameters ecDomainParameters = new ECDomainParameters(x9Params.getCurve(), x9Params.getG(), x9Params.getN(), x9Params.getH(), x9Params.getSeed());

            // decodePoint accepts compressed or uncompressed encodings. It throws
            // IllegalArgumentException if the bytes do not describe a point on the curve.
            ECPoint serverTempPubKeyECPoint = ecDomainParameters.getCurve().decodePoint(serverTempPubKey);
            ECPublicKeyParameters serverTempPublicKey = new ECPublicKeyParameters(serverTempPubKeyECPoint, ecDomainParameters);
            ECPoint serverCertPubKeyECPoint = ecDomainParameters.getCurve().decodePoint(serverCertPubKey);
            ECPublicKeyParameters serverCertPublicKey = new ECPublicKeyParameters(serverCertPubKeyECPoint, ecDomainParameters);

            KeyPair gmKeyPair = null;

            try {
                // The pair returned by TestUtils.generateGMKeyPair serves as the local ephemeral
                // key for this exchange only.
                gmKeyPair = TestUtils.generateGMKeyPair();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Both private keys are cast to BCECPrivateKey to read the scalar S. encPrivateKey
            // must therefore be that type, or a ClassCastException is thrown.
            ECPrivateKeyParameters localTempPriKey = new ECPrivateKeyParameters(((BCECPrivateKey) gmKeyPair.getPrivate()).getS(), ecDomainParameters);
            ECPrivateKeyParameters localCertPriKey = new ECPrivateKeyParameters(((BCECPrivateKey) encPrivateKey).getS(), ecDomainParameters);
            SM2KeyExchange keyExchange = new SM2KeyExchange();
            // The false flag marks this side as the non-initiator. The long-term key is the
            // encryption key, not the signing key.
            SM2KeyExchangePrivateParameters privateParams = new SM2KeyExchangePrivateParameters(false, localCertPriKey, localTempPriKey);
            // The local identity is clientUserID and the peer identity is serverUserID. Both sides
            // must use the same pair, or the derived keys will differ.
            ParametersWithID parametersWithID = new ParametersWithID(privateParams, clientUserID);
            keyExchange.init(parametersWithID);
            SM2KeyExchangePublicParameters publicParams = new SM2KeyExchangePublicParameters(serverCertPublicKey, serverTempPublicKey);
            ParametersWithID parametersWithID2 = new ParametersWithID(publicParams, serverUserID);
            // 384 bits gives a 48-byte sharedKey (384 / 8 = 48).
            byte[] sharedKey = keyExchange.calculateKey(384, parametersWithID2);
            // getEncoded(false) gives the uncompressed form 0x04 || X || Y. On this 256-bit curve
            // that is 1 + 32 + 32 = 65 bytes.
            byte[] tempKey = ((BCECPublicKey)gmKeyPair.getPublic()).getQ().getEncoded(false);
            // The order is fixed: index 0 holds the shared key and index 1 holds the local
            // ephemeral public point.
            List<byte[]> ret = new ArrayList<byte[]>(2);
            ret.add(sharedKey);
            ret.add(tempKey);
            return ret;
        }
    }

    /**
     * Serves one RSA certificate and private key. The same certificate is returned for both
     * signing and encryption. Signing supports PKCS#1 v1.5 and PSS, while decryption and key
     * exchange return null.
     */
    private static final class TestRSAExternalCredentialedProvider extends ExternalCredentialedProvider {
        private X509Certificate signCert;
        private PrivateKey privateKey;

        public TestRSAExternalCredentialedProvider(X509Certificate signCert, PrivateKey privateKey) {
            this.signCert = signCert;
            this.privateKey = privateKey;
        }

        @Override
        public String getSignCert() {
            try {
                return Base64.toBase64String(signCert.getEncoded());
            } catch (CertificateEncodingException e) {
                e.printStackTrace();
            }

            return null;
        }

        /**
         * Returns the signing certificate here as well, because this provider has no separate
         * encryption certificate.
         */
        @Override
        public String getEncCert() {
            try {
                return Base64.toBase64String(signCert.getEncoded());
            } catch (CertificateEncodingException e) {
                e.printStackTrace();
            }

            return null;
        }

        /**
         * Returns null for every input.
         */
        @Override
        public byte[] decrypt(byte[] plain) {
            return null;
        }

        /**
         * Produces a PKCS#1 v1.5 signature with the CRT components copied out of a
         * BCRSAPrivateCrtKey. Example with a 2048-bit key: the 32-byte hash plus the 19-byte
         * SHA-256 DigestInfo prefix make 51 bytes, which are padded to 256 bytes, so the signature
         * is 256 bytes.
         */
        @Override
        public byte[] signHash(byte[] hash) {
            Signer rsaSigner = null;
            try {
                if (privateKey instanceof BCRSAPrivateCrtKey) {
                    BCRSAPrivateCrtKey key = (BCRSAPrivateCrtKey) privateKey;
                    RSAPrivateCrtKeyParameters keyParameters = new RSAPrivateCrtKeyParameters(key.getModulus(), key.getPublicExponent(), key.getPrivateExponent(), key.getPrimeP(), key.getPrimeQ(), key.getPrimeExponentP(), key.getPrimeExponentQ(), key.getCrtCoefficient());

                    // NullDigest passes the input through unchanged. RSADigestSigner then wraps it
                    // in a DigestInfo using the OID for the TLS hash algorithm SHA-256. The input must
                    // therefore already be a 32-byte SHA-256 hash.
                    rsaSigner = new RSADigestSigner(new NullDigest(), TlsUtils.getOIDForHashAlgorithm(HashAlgorithm.sha256));
                    // SHA1PRNG is looked up from the registered providers and passed with the key
                    // for the randomness the RSA engine uses. NoSuchAlgorithmException is thrown
                    // if no provider offers it.
                    rsaSigner.init(true, new ParametersWithRandom(keyParameters, SecureRandom.getInstance("SHA1PRNG")));
                    rsaSigner.update(hash, 0, hash.length);
                }

                byte[] sigBytes = rsaSigner.generateSignature();
                // This prints the array's type and identity hash, not the signature bytes.
                System.out.println(sigBytes);

                return sigBytes;
            } catch (NoSuchAlgorithmException e) {
                throw new RuntimeException(e);
            } catch (CryptoException e) {
                throw new RuntimeException(e);
            }
        }

        /**
         * Builds an RSA-PSS signer that uses the caller's digest both for content and for mask
         * generation, with a salt as long as the digest output. For example, SHA-256 gives a
         * 32-byte salt. rnd supplies the salt and is passed to the engine with the key.
         */
        @Override
        public byte[] signHashWithPSS(byte[] hash, Digest digest, SecureRandom rnd) {
            PSSSigner pssSigner = null;
            try {
                if (privateKey instanceof BCRSAPrivateCrtKey) {
                    BCRSAPrivateCrtKey key = (BCRSAPrivateCrtKey) privateKey;
                    RSAPrivateCrtKeyParameters keyParameters = new RSAPrivateCrtKeyParameters(key.getModulus(), key.getPublicExponent(), key.getPrivateExponent(), key.getPrimeP(), key.getPrimeQ(), key.getPrimeExponentP(), key.getPrimeExponentQ(), key.getCrtCoefficient());

                    pssSigner = new PSSSigner(new RSABlindedEngine(), digest, digest.getDigestSize());
                    pssSigner.init(true, new ParametersWithRandom(keyParameters, rnd));
                    // update passes hash through digest before encoding, so the Digest the caller
                    // supplies decides whether these bytes are hashed again.
                    pssSigner.update(hash, 0, hash.length);
                }

                byte[] sigBytes = pssSigner.generateSignature();
                System.out.println(sigBytes);

                return sigBytes;
            } catch (CryptoException e) {
                throw new RuntimeException(e);
            }
        }

        /**
         * Returns null for every input. Only the SM2 provider performs key exchange.
         */
        @Override
        public List<byte[]> generateKeyExchange(byte[] serverTempPubKey, byte[] serverCertPubKey, byte[] clientCertPubKey, byte[] serverUserID, byte[] clientUserID, int keyLen) {
            return null;
        }
    }
}
