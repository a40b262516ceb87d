package cn.com.brivotia.isfj.device.ibe;

import cn.com.brivotia.isfj.util.ByteArrayUtil;

/**
 * SM9 master key pair: the master public and private keys encoded (packed from the engine's int
 * form) and in the engine's byte form.
 */
public class SM9MasterKeyPair {
    private byte[] publicKey;
    private byte[] privateKey;
    private byte[] publicKeyBytes;
    private byte[] privateKeyBytes;

    /**
     * The encoded and byte forms are separate arrays held as passed; nothing checks that they
     * describe the same key.
     */
    public SM9MasterKeyPair(byte[] publicKey, byte[] privateKey, byte[] publicKeyBytes, byte[] privateKeyBytes) {
        this.publicKey = publicKey;
        this.privateKey = privateKey;
        this.publicKeyBytes = publicKeyBytes;
        this.privateKeyBytes = privateKeyBytes;
    }

    /** Encoded master public key (the encryption and signature parameter). */
    public byte[] getPublicKey() {
        return publicKey;
    }

    public byte[] getPrivateKey() {
        return privateKey;
    }

    public byte[] getPublicKeyBytes() {
        return publicKeyBytes;
    }

    public byte[] getPrivateKeyBytes() {
        return privateKeyBytes;
    }

    /** Master public key in the engine's int form (for generating user keys). */
    public int[] getPublicKeyInts() {
        // Converts the encoded bytes again on each call; the byte-form fields are not used here.
        return ByteArrayUtil.byteArrayToIntArray(publicKey);
    }

    /** Master private key in the engine's int form (for generating user keys). */
    public int[] getPrivateKeyInts() {
        return ByteArrayUtil.byteArrayToIntArray(privateKey);
    }
}
