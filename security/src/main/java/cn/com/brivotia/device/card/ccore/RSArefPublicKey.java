package cn.com.brivotia.device.card.ccore;

/**
 * RSA public key of a crypto device: modulus m and public exponent e, big-endian.
 */
public class RSArefPublicKey {
    private int bits;
    private byte[] m;
    private byte[] e;

    /**
     * The three values are stored as passed; bits is not checked against the length of m.
     */
    public RSArefPublicKey(int bits, byte[] m, byte[] e) {
        this.bits = bits;
        this.m = m;
        this.e = e;
    }

    public int getBits() {
        return bits;
    }

    public byte[] getM() {
        return m;
    }

    public byte[] getE() {
        return e;
    }
}
