package cn.com.brivotia.isfj.device.bean;

/**
 * SM2 public key: 256-bit point Q held as its x and y coordinates. Its encoded form is the
 * uncompressed point 0x04 || x || y (65 bytes), the form the IPP engine reads and writes.
 */
public class SM2refPublicKey {
    private static final int LEN = 32;

    private int bits = 256;
    private byte[] x = new byte[LEN];
    private byte[] y = new byte[LEN];

    public SM2refPublicKey() {
    }

    public SM2refPublicKey(byte[] x, byte[] y) {
        this.x = x;
        this.y = y;
    }

    /** Length of the encoded form. */
    public static int sizeof() {
        return 1 + 2 * LEN;
    }

    public byte[] encode() {
        byte[] out = new byte[sizeof()];
        out[0] = 0x04;
        // Each coordinate is right-aligned in its own 32-byte slot: x in bytes 1 to 32, y in bytes
        // 33 to 64. A shorter coordinate gets leading zeros.
        System.arraycopy(x, 0, out, 1 + LEN - x.length, x.length);
        System.arraycopy(y, 0, out, 1 + 2 * LEN - y.length, y.length);
        return out;
    }

    public void decode(byte[] data) {
        x = new byte[LEN];
        y = new byte[LEN];
        // The byte at offset 0 is skipped without being checked, so data must hold at least 65
        // bytes.
        System.arraycopy(data, 1, x, 0, LEN);
        System.arraycopy(data, 1 + LEN, y, 0, LEN);
    }

    /** The point Q in the encoded form. */
    public byte[] getQ() {
        // Builds a new 65-byte array on each call, so changing the result leaves x and y alone.
        return encode();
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
