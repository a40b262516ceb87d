package cn.com.brivotia.neteds.sdk.bouncycastle.tls.crypto.impl.external;

import cn.com.brivotia.neteds.sdk.bouncycastle.crypto.Digest;

import java.security.SecureRandom;
import java.util.List;

/**
 * A TLS credential whose private keys stay outside the TLS stack (a device, a key service...).
 * It hands out its certificates and does the private-key operations on request.
 */
public abstract class ExternalCredentialedProvider {

    /**
     * The signing certificate, DER encoded, as Base64; null if it cannot be given.
     */
    public abstract String getSignCert();

    /**
     * The encryption certificate, DER encoded, as Base64; null if it cannot be given.
     */
    public abstract String getEncCert();

    /**
     * Decrypts with the encryption private key; null if not supported or failed.
     */
    public abstract byte[] decrypt(byte[] plain);

    /**
     * Signs with the signing private key; null if failed.
     */
    public abstract byte[] signHash(byte[] hash);

    /**
     * Signs with RSASSA-PSS using the given digest and random source; null if not supported.
     */
    public abstract byte[] signHashWithPSS(byte[] hash, Digest digest, SecureRandom rnd);

    /**
     * SM2 key exchange with the peer's temporary and certificate public keys. Returns the shared
     * key followed by this side's temporary public key (uncompressed point); null if not supported.
     */
    public abstract List<byte[]> generateKeyExchange(byte[] serverTempPubKey, byte[] serverCertPubKey, byte[] clientCertPubKey, byte[] serverUserID, byte[] clientUserID, int keyLen);
}
