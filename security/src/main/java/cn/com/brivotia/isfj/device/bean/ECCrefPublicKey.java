package cn.com.brivotia.isfj.device.bean;

/**
 * ECC public key on the curve of its bit size: the point coordinates x and y, big-endian.
 */
public class ECCrefPublicKey {
    private int bits;
    private byte[] x;
    private byte[] y;

    /**
     * x and y are kept as passed, without padding to the curve size; the getters return these same
     * arrays.
     */
    public ECCrefPublicKey(int bits, byte[] x, byte[] y) {
        this.bits = bits;
        this.x = x;
        this.y = y;
    }

    public int getBits() {
        return bits;
    }

    public byte[] getX() {
        return x;
    }

    public byte[] getY() {
        return y;
    }
}
