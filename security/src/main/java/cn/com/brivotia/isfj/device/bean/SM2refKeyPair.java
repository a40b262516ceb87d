/*
 * Pairs an SM2 public key with its private key, the form generateSM2KeyPair returns; both
 * references are stored and returned unchanged, with no check that they match.
 */
package cn.com.brivotia.isfj.device.bean;

/**
 * SM2 key pair.
 */
public class SM2refKeyPair {
    private SM2refPublicKey publicKey;
    private SM2refPrivateKey privateKey;

    public SM2refKeyPair(SM2refPublicKey publicKey, SM2refPrivateKey privateKey) {
        this.publicKey = publicKey;
        this.privateKey = privateKey;
    }

    public SM2refPublicKey getPublicKey() {
        return publicKey;
    }

    public SM2refPrivateKey getPrivateKey() {
        return privateKey;
    }
}
