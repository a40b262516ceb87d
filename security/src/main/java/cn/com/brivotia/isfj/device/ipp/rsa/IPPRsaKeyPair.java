package cn.com.brivotia.isfj.device.ipp.rsa;

/**
 * RSA key pair of the IPP RSA engine, made and read by its native code: modulus n, public
 * exponent e and the private parts (d, primes p and q, CRT exponents dp and dq, coefficient qinv),
 * each big-endian. A public key carries only bits, n and e.
 */
public class IPPRsaKeyPair {
    private int bits;
    private byte[] n;
    private byte[] e;
    private byte[] d;
    private byte[] p;
    private byte[] q;
    private byte[] dp;
    private byte[] dq;
    private byte[] qinv;

    /**
     * All arrays are stored as passed; nothing checks that they form a consistent key.
     */
    public IPPRsaKeyPair(int bits, byte[] n, byte[] e, byte[] d, byte[] p, byte[] q, byte[] dp, byte[] dq,
            byte[] qinv) {
        this.bits = bits;
        this.n = n;
        this.e = e;
        this.d = d;
        this.p = p;
        this.q = q;
        this.dp = dp;
        this.dq = dq;
        this.qinv = qinv;
    }

    /** The public key of this pair. */
    public IPPRsaKeyPair getPublicKey() {
        // The result shares the n and e arrays with this pair instead of copying them; its six
        // private fields are null.
        return new IPPRsaKeyPair(bits, n, e, null, null, null, null, null, null);
    }

    public int getBits() {
        return bits;
    }

    public byte[] getN() {
        return n;
    }

    public byte[] getE() {
        return e;
    }
}
