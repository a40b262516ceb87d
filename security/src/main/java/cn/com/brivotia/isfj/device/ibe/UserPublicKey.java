package cn.com.brivotia.isfj.device.ibe;

/**
 * SM9 user public key: the user's identity.
 */
public class UserPublicKey {
    private byte[] id;

    /**
     * The identity array is kept as passed, with no copy and no null check.
     */
    public UserPublicKey(byte[] id) {
        this.id = id;
    }

    public byte[] getId() {
        return id;
    }
}
