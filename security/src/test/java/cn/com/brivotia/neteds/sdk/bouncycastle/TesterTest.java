/*
 * Tests the SM2 parts of Tester from outside. Its private nested credential class, reached by
 * reflection, must sign so that SM2Signer verifies, and must derive the same exchanged key as an
 * initiator built from SM2KeyExchange. A third test loads Tester for its provider registration and
 * checks that a TLS 1.3 client engine writes a first handshake record.
 */
package cn.com.brivotia.neteds.sdk.bouncycastle;

import cn.com.brivotia.neteds.sdk.bouncycastle.crypto.agreement.SM2KeyExchange;
import cn.com.brivotia.neteds.sdk.bouncycastle.crypto.params.ECPrivateKeyParameters;
import cn.com.brivotia.neteds.sdk.bouncycastle.crypto.params.ECPublicKeyParameters;
import cn.com.brivotia.neteds.sdk.bouncycastle.crypto.params.ParametersWithID;
import cn.com.brivotia.neteds.sdk.bouncycastle.crypto.params.SM2KeyExchangePrivateParameters;
import cn.com.brivotia.neteds.sdk.bouncycastle.crypto.params.SM2KeyExchangePublicParameters;
import cn.com.brivotia.neteds.sdk.bouncycastle.crypto.signers.SM2Signer;
import cn.com.brivotia.neteds.sdk.bouncycastle.jcajce.provider.asymmetric.ec.BCECPublicKey;
import cn.com.brivotia.neteds.sdk.bouncycastle.jcajce.provider.asymmetric.util.ECUtil;
import cn.com.brivotia.neteds.sdk.bouncycastle.tls.crypto.impl.external.ExternalCredentialedProvider;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Constructor;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TesterTest {

    /** Tester's SM2 credential (a private nested class) over the given keys. */
    private static ExternalCredentialedProvider sm2Credential(PrivateKey sign, PrivateKey enc) throws Exception {
        // The nested class is private, so its constructor is looked up by binary name and opened
        // with setAccessible.
        Constructor<?> c = Class.forName(Tester.class.getName() + "$TestSM2ExternalCredentialedProvider")
                .getDeclaredConstructor(X509Certificate.class, X509Certificate.class, PrivateKey.class, PrivateKey.class);
        c.setAccessible(true);
        // No certificates are passed, only the signing and encryption keys.
        return (ExternalCredentialedProvider) c.newInstance(null, null, sign, enc);
    }

    @Test
    void gmKeyPairSignsAndVerifiesWithSm2() throws Exception {
        KeyPair kp = TestUtils.generateGMKeyPair();
        byte[] msg = "tls handshake hash".getBytes(StandardCharsets.UTF_8);
        byte[] sig = sm2Credential(kp.getPrivate(), kp.getPrivate()).signHash(msg);

        SM2Signer verifier = new SM2Signer();
        // false sets the signer to verify, with the converted public key.
        verifier.init(false, ECUtil.generatePublicKeyParameter(kp.getPublic()));
        verifier.update(msg, 0, msg.length);
        assertTrue(verifier.verifySignature(sig));
        // One changed bit must make the same signature fail on the reused signer.
        msg[0] ^= 1;
        verifier.update(msg, 0, msg.length);
        assertFalse(verifier.verifySignature(sig));
    }

    @Test
    void sm2KeyExchangeAgreesWithInitiator() throws Exception {
        KeyPair ours = TestUtils.generateGMKeyPair();
        KeyPair peer = TestUtils.generateGMKeyPair();
        KeyPair peerTemp = TestUtils.generateGMKeyPair();
        byte[] peerId = "server".getBytes(StandardCharsets.UTF_8);
        byte[] ourId = "client".getBytes(StandardCharsets.UTF_8);

        // Our side holds only the static encryption key; the peer's temporary and static points go
        // in uncompressed, then the peer's ID, our ID and 48 key bytes.
        List<byte[]> r = sm2Credential(null, ours.getPrivate()).generateKeyExchange(
                ((BCECPublicKey) peerTemp.getPublic()).getQ().getEncoded(false),
                ((BCECPublicKey) peer.getPublic()).getQ().getEncoded(false), null, peerId, ourId, 48);

        BCECPublicKey ourPub = (BCECPublicKey) ours.getPublic();
        // The list holds the derived key first and our temporary point second, decoded here on our
        // key's curve.
        ECPublicKeyParameters ourTemp = new ECPublicKeyParameters(ourPub.getParameters().getCurve().decodePoint(r.get(1)),
                ((ECPublicKeyParameters) ECUtil.generatePublicKeyParameter(ourPub)).getParameters());
        SM2KeyExchange initiator = new SM2KeyExchange();
        // The peer plays initiator (true) with its static and temporary private keys under its ID.
        initiator.init(new ParametersWithID(new SM2KeyExchangePrivateParameters(true,
                (ECPrivateKeyParameters) ECUtil.generatePrivateKeyParameter(peer.getPrivate()),
                (ECPrivateKeyParameters) ECUtil.generatePrivateKeyParameter(peerTemp.getPrivate())), peerId));
        // 384 bits equals the 48 bytes asked for above, so equal bytes mean the credential took
        // the other role correctly.
        byte[] expected = initiator.calculateKey(384, new ParametersWithID(new SM2KeyExchangePublicParameters(
                (ECPublicKeyParameters) ECUtil.generatePublicKeyParameter(ourPub), ourTemp), ourId));
        assertArrayEquals(expected, r.get(0));
    }

    @Test
    void tls13ContextOverIsecbcWritesClientHello() throws Exception {
        Class.forName(Tester.class.getName()); // registers ISECBC and BCJSSE over it
        // BCJSSE is found by name only because loading Tester registered it.
        SSLContext sc = SSLContext.getInstance("TLSv1.3", "BCJSSE");
        // No key or trust managers are given; the random source comes from ISECBC.
        sc.init(null, null, SecureRandom.getInstance("DEFAULT", "ISECBC"));
        // An SSLEngine does no network I/O, so nothing needs to listen at this host and port.
        SSLEngine engine = sc.createSSLEngine("127.0.0.1", 28443);
        engine.setUseClientMode(true);
        // Sized to the session's packet buffer so the first record fits.
        ByteBuffer out = ByteBuffer.allocate(engine.getSession().getPacketBufferSize());
        // Wrapping no application data in client mode starts the handshake and writes its first
        // record into out.
        engine.wrap(ByteBuffer.allocate(0), out);
        assertEquals(22, out.get(0)); // a handshake record: the ClientHello with its key shares
        // Over 100 bytes written shows more than a bare record header.
        assertTrue(out.position() > 100);
    }
}
