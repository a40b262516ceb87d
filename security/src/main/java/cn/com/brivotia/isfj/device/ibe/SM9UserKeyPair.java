package cn.com.brivotia.isfj.device.ibe;

/**
 * SM9 user key pair: the user's identity, its private key (for decrypting and signing) and the
 * engine's extra key data.
 */
public class SM9UserKeyPair {
    private int uidLen;
    private byte[] uid;
    private byte[] userKey;
    private byte[] userKeyExt;

    /**
     * uidLen is stored apart from uid; IBEDevice passes uid.length for it.
     */
    public SM9UserKeyPair(int uidLen, byte[] uid, byte[] userKey, byte[] userKeyExt) {
        this.uidLen = uidLen;
        this.uid = uid;
        this.userKey = userKey;
        this.userKeyExt = userKeyExt;
    }

    public int getUidLen() {
        return uidLen;
    }

    public byte[] getUid() {
        return uid;
    }

    /** The user's private key. */
    public byte[] getUserKey() {
        return userKey;
    }

    public byte[] getUserKeyExt() {
        return userKeyExt;
    }

    /** The user's public key: the identity. */
    public UserPublicKey getPublicKey() {
        // Builds a new UserPublicKey on each call, but over the same uid array, so later changes
        // to uid show through.
        return new UserPublicKey(uid);
    }
}
