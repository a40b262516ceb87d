/*
 * Holds an ECC public key and private key together; both references are stored as given and
 * returned without copying or any check that they match.
 */
package cn.com.brivotia.isfj.device.bean;

/**
 * ECC key pair.
 */
public class ECCrefKeyPair {
    private ECCrefPublicKey publicKey;
    private ECCrefPrivateKey privateKey;

    public ECCrefKeyPair(ECCrefPublicKey publicKey, ECCrefPrivateKey privateKey) {
        this.publicKey = publicKey;
        this.privateKey = privateKey;
    }

    public ECCrefPublicKey getPublicKey() {
        return publicKey;
    }

    public ECCrefPrivateKey getPrivateKey() {
        return privateKey;
    }
}
