package cn.com.brivotia.device.card.ccore;

/**
 * RSA key pair of a crypto device: the public key and the encoded private key.
 */
public class CardRSArefKeyPair {
    private RSArefPublicKey publicKey;
    private byte[] privateKey;

    /**
     * Keeps both arguments as given; getPrivateKey returns this same array, not a copy.
     */
    public CardRSArefKeyPair(RSArefPublicKey publicKey, byte[] privateKey) {
        this.publicKey = publicKey;
        this.privateKey = privateKey;
    }

    public RSArefPublicKey getPublicKey() {
        return publicKey;
    }

    public byte[] getPrivateKey() {
        return privateKey;
    }
}
