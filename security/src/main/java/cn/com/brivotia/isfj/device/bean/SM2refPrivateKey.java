package cn.com.brivotia.isfj.device.bean;

/**
 * SM2 private key: the 256-bit scalar d. Its encoded form is d as 32 big-endian bytes.
 */
public class SM2refPrivateKey {
    private static final int LEN = 32;

    private int bits = 256;
    private byte[] d = new byte[LEN];

    public SM2refPrivateKey() {
    }

    public SM2refPrivateKey(byte[] d) {
        this.d = d;
    }

    /** Length of the encoded form. */
    public static int sizeof() {
        return LEN;
    }

    public byte[] encode() {
        byte[] out = new byte[LEN];
        // Right-aligns d in 32 bytes, so a 31-byte d gets one leading zero byte. A d longer than
        // 32 bytes makes arraycopy throw.
        System.arraycopy(d, 0, out, LEN - d.length, d.length);
        return out;
    }

    public void decode(byte[] data) {
        d = new byte[LEN];
        // Reads the first 32 bytes of data; shorter input throws ArrayIndexOutOfBoundsException.
        System.arraycopy(data, 0, d, 0, LEN);
    }

    public int getBits() {
        return bits;
    }

    public byte[] getD() {
        return d;
    }
}
