/*
 * Mutable parameter holder with public fields; SM4FPE.fpe hands the whole object to its native
 * encryptNative, which reads the fields there.
 */
package cn.com.brivotia.utils.sdk;

public class FPEDescriptor {

    /**
     * Named int codes kept as constants; no Java code shown here checks the fields against them.
     */
    public final static int FPE_ENC = 1;
    public final static int FPE_DEC = 0;

    public final static int FPE_BC_AES = 1;
    public final static int FPE_BC_SM4 = 4;

    public int encdec;                                        // 加密/解密
    public int enc_alg;                                        // 加密算法
    public int fpe_alg;                                        // FPE构造算法
    public int radix;                                            // 基数
    public int[] p_in;                            // 需要加密的数据
    public byte[] p_t;
    public byte[] p_key;
    public byte[] rsvd;
}
