package cn.com.brivotia.isfj.device.bean;

/**
 * ECC private key on the curve of its bit size: the scalar d, big-endian.
 */
public class ECCrefPrivateKey {
    private int bits;
    private byte[] d;

    public ECCrefPrivateKey(int bits, byte[] d) {
        this.bits = bits;
        this.d = d;
    }

    public int getBits() {
        return bits;
    }

    /** The scalar d as given. */
    public byte[] encode() {
        // Returns a copy, so callers cannot change the stored d; d must not be null here.
        return d.clone();
    }
}
