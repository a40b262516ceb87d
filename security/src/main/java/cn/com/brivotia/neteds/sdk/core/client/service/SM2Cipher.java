/*
 * Implements SM2 public-key encryption as a JCE CipherSpi over the library's named curve
 * sm2p256v1, with SM3 used both to derive the key stream and to check integrity. engineInit
 * records the key and the direction, converting library EC keys into SM2 key objects.
 * engineDoFinal then passes the whole input to sm2Encrypt or sm2Decrypt in one step, because both
 * update methods throw. Encryption picks a random k, derives a key stream from k·Q, XORs it with
 * the message and emits a DER SEQUENCE holding C1, the hash C3 and C2. Decryption repeats the
 * derivation with d·C1 and returns the plaintext only when the recomputed hash matches C3.
 */
package cn.com.brivotia.neteds.sdk.core.client.service;

import cn.com.brivotia.isfj.asn1.ASN1Encodable;
import cn.com.brivotia.isfj.asn1.ASN1Integer;
import cn.com.brivotia.isfj.asn1.ASN1OctetString;
import cn.com.brivotia.isfj.asn1.ASN1Sequence;
import cn.com.brivotia.isfj.asn1.DEROctetString;
import cn.com.brivotia.isfj.asn1.DERSequence;
import cn.com.brivotia.isfj.asn1.x9.X9ECParameters;
import cn.com.brivotia.isfj.crypto.digests.SM3Digest;
import cn.com.brivotia.isfj.crypto.ec.CustomNamedCurves;
import cn.com.brivotia.isfj.jcajce.provider.asymmetric.ec.INFOSECECPrivateKey;
import cn.com.brivotia.isfj.jcajce.provider.asymmetric.ec.INFOSECECPublicKey;
import cn.com.brivotia.isfj.jcajce.provider.asymmetric.sm2.SM2PrivateKey;
import cn.com.brivotia.isfj.jcajce.provider.asymmetric.sm2.SM2PublicKey;
import cn.com.brivotia.isfj.jcajce.provider.asymmetric.util.SM2Util;
import cn.com.brivotia.isfj.math.ec.ECCurve;
import cn.com.brivotia.isfj.math.ec.ECPoint;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.AlgorithmParameters;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.IllegalBlockSizeException;

/**
 * sm2非对称加密
 */
public class SM2Cipher extends CipherSpi {

    //以下两个成员由engineInit()设置，在engineDoFinal()方法里使用
    Key key;
    /**
     * encrypt is false until an init call succeeds in an encrypt mode, so engineDoFinal takes the
     * decrypt branch by default.
     */
    boolean encrypt;

    /**
     * Curve values are shared by every instance: G times the random k forms C1, and curve rebuilds
     * C1 from its decoded coordinates during decryption.
     */
    static X9ECParameters param = CustomNamedCurves.getByName("sm2p256v1");
    static ECCurve curve = param.getCurve();
    static ECPoint G = param.getG();
    static BigInteger n = param.getN();

    private static byte[] sm3hash(byte[] msg) {
        // A fresh SM3Digest per call keeps the helper free of shared state; the result is always
        // the 32-byte digest of all of msg.
        SM3Digest digest = new SM3Digest();
        digest.update(msg, 0, msg.length);
        byte[] md = new byte[32];
        digest.doFinal(md, 0);
        return md;
    }

    protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException {

        this.key = key;
        // WRAP_MODE is handled like encryption and UNWRAP_MODE like decryption; params and random
        // are not used, because sm2Encrypt makes its own SecureRandom.
        if (opmode == Cipher.ENCRYPT_MODE || opmode == Cipher.WRAP_MODE) {
            if (key instanceof INFOSECECPublicKey) {
                try {
                    // A library EC public key is repacked from its point Q into the SM2 key type
                    // that sm2Encrypt casts to; any failure becomes InvalidKeyException.
                    this.key = SM2Util.pack2PublicKey(((INFOSECECPublicKey) key).getQ());
                } catch (Exception e) {
                    throw new InvalidKeyException("must be passed public EC key for encryption");
                }
            } else if (key instanceof SM2PublicKey) {
                this.key = key;
            } else {
                throw new InvalidKeyException("must be passed public EC key for encryption");
            }
            encrypt = true;

        } else if (opmode == Cipher.DECRYPT_MODE || opmode == Cipher.UNWRAP_MODE) {
            if (key instanceof INFOSECECPrivateKey) {
                try {
                    // A library EC private key is repacked from its scalar d into the SM2 private
                    // key type that sm2Decrypt casts to.
                    this.key = SM2Util.pack2PrivateKey(((INFOSECECPrivateKey) key).getD());
                } catch (Exception e) {
                    throw new InvalidKeyException("must be passed private EC key for encryption");
                }
            } else if (key instanceof SM2PrivateKey) {
                this.key = key;
            } else {
                throw new InvalidKeyException("must be passed private EC key for encryption");
            }
            encrypt = false;
        } else {
            throw new InvalidKeyException("must be passed EC key");
        }
    }

    protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {

        try {
            // Passing a null spec selects the AlgorithmParameterSpec overload; a parameter
            // exception is rethrown as InvalidKeyException to fit this method's signature.
            engineInit(opmode, key, (AlgorithmParameterSpec) null, random);
        } catch (InvalidAlgorithmParameterException e) {
            throw new InvalidKeyException("Eeeek! " + e.toString(), e);
        }
    }

    /**
     * 两个byte[]按rlen1,rlen2长度组合(不足前补0,超出截去前部),最终组合长度为rlen1+rlen2
     * */
    public static byte[] combineByteArray(byte[] x, int rlen1, byte[] y, int rlen2){
        // Example: x of 33 bytes (BigInteger.toByteArray adds a leading sign byte when the top bit
        // is set) with rlen1 32 keeps the last 32 bytes, and x of 31 bytes gets one leading zero.
        // The zero-fill loops match Java's default array contents.
        byte[] r1 = new byte[rlen1];
        for (int i = 0; i < r1.length; i++) {
            r1[i] = 0;
        }
        if(x.length == rlen1){
            System.arraycopy(x, 0, r1, 0, rlen1);
        }else if(x.length > rlen1){
            System.arraycopy(x, x.length-rlen1, r1, 0, rlen1);
        }else {
            System.arraycopy(x, 0, r1, rlen1-x.length, x.length);
        }

        byte[] r2 = new byte[rlen2];
        for (int i = 0; i < r2.length; i++) {
            r2[i] = 0;
        }
        if(y.length == rlen2){
            System.arraycopy(y, 0, r2, 0, rlen2);
        }else if(y.length > rlen2){
            System.arraycopy(y, y.length-rlen2, r2, 0, rlen2);
        }else {
            System.arraycopy(y, 0, r2, rlen2-y.length, y.length);
        }

        byte[] xy = new byte[rlen1+rlen2];
        System.arraycopy(r1, 0, xy, 0, rlen1);
        System.arraycopy(r2, 0, xy, rlen1, rlen2);

        return xy;
    }

    public static byte[] int2bytes(int num) {
        // Big-endian four bytes, so 1 gives 00 00 00 01; KDF appends this form of its counter to
        // Z.
        byte[] n = new byte[4];
        for(int i = 0; i < 4; i++) {
            n[3 - i] = (byte) (0xff & (num >> (i * 8)));
        }
        return n;
    }

    /**
     * KDF 获取密钥数据
     * */
    private static byte[] KDF(byte[] Z, int klen){
        // Joins SM3(Z || ct) for ct = 1, 2, … until klen bytes are covered; ct starts at 1, not 0.
        byte[] key = null;
        int ct = 1; // 计数器
        int mdlen = 32;

        // klen 0 takes this branch and returns an empty array. Otherwise, for example, klen 40
        // gives nmd 2 and a 64-byte result, of which callers read only the first 40 bytes.
        if((klen % mdlen) == 0){
            key = new byte[klen];
            for (int i = 0; i < (klen / mdlen); i++) {
                byte[] ct_bs = int2bytes(ct);
                byte[] zs = new byte[Z.length+ct_bs.length];
                System.arraycopy(Z, 0, zs, 0, Z.length);
                System.arraycopy(ct_bs, 0, zs, Z.length, ct_bs.length);
                byte[] md = sm3hash(zs);
                System.arraycopy(md, 0, key, (i * md.length), md.length);
                ct++;
            }
        }else{
            int nmd = (klen / mdlen) + 1;
            key = new byte[nmd * mdlen];
            for (int i = 0; i < nmd; i++) {
                byte[] ct_bs = int2bytes(ct);
                byte[] zs = new byte[Z.length+ct_bs.length];
                System.arraycopy(Z, 0, zs, 0, Z.length);
                System.arraycopy(ct_bs, 0, zs, Z.length, ct_bs.length);
                byte[] md = sm3hash(zs);
                System.arraycopy(md, 0, key, (i * md.length), md.length);
                ct++;
            }
        }
        return key;
    }

    private static byte[] sm2Encrypt(SM2PublicKey key, byte[] msg){

        ECPoint C1 = null;
        byte[] tmp = null;
        byte[] t = null;
        byte[] C3 = null;
        byte[] C2 = null;
        byte[] x2_bs = null;
        byte[] y2_bs = null;

        do{
            SecureRandom rnd = new SecureRandom();
            // A new SecureRandom is created for each attempt, and k is uniform over 0 to 2^256 −
            // 1.
            BigInteger k = new BigInteger(256, rnd);  // 生成随机数k
            BigInteger h = key.getParameters().getH(); // 协因子h

            //C1 基点G乘上随机数k
            C1 = G.multiply(k).normalize();

            ECPoint S = key.getQ().multiply(h).normalize();
            if(S.equals(BigInteger.ZERO)){
                throw new RuntimeException("calc h multiply Q is zero");
            }

            ECPoint kpb = key.getQ().multiply(k).normalize();

            // toByteArray may give 33 bytes (sign byte) or fewer than 32 (small coordinate), which
            // is why both coordinates go through combineByteArray at 32 bytes.
            x2_bs = kpb.getAffineXCoord().toBigInteger().toByteArray();
            y2_bs = kpb.getAffineYCoord().toBigInteger().toByteArray();

            // x2||y2，各补齐为32字节
            try {
                tmp = combineByteArray(x2_bs, 32, y2_bs, 32);
            }catch (Throwable e){
                System.out.println("combilexy32 x.len="+x2_bs.length+" y.len="+y2_bs.length);
                throw new RuntimeException(e);
            }
            // The stream is derived for msg.length bytes; KDF may round up, but the XOR below
            // reads only the first msg.length bytes.
            t = KDF(tmp, msg.length);

            if(k.equals(BigInteger.ZERO)){
                continue;
            }
            // Reading t as an unsigned integer is zero exactly when every byte of t is zero.
            BigInteger tmpk = new BigInteger(1, t);
            // an empty message gets an empty key stream, which does not count as all zero
            if(t.length > 0 && tmpk.equals(BigInteger.ZERO)){
                continue;
            }else {
                C2 = new byte[msg.length];
                for (int i = 0; i < C2.length; i++) {
                    C2[i] = (byte) (msg[i] ^ t[i]);
                }
                break;
            }
        }while(true);

        //C3= Hash(x2||msg||y2)
        byte[] C3_input = null;
        try {
            // The hash input is built in two steps, x2 at 32 bytes plus msg, then that plus y2 at
            // 32 bytes; a 10-byte message therefore hashes 74 bytes.
            C3_input = combineByteArray(x2_bs, 32, msg, msg.length);
        }catch (Throwable e){
            System.out.println("combiletbh1 x.len="+x2_bs.length+" plain.len="+msg.length);
            throw new RuntimeException(e);
        }
        try {
            C3_input = combineByteArray(C3_input, C3_input.length, y2_bs, 32);
        }catch (Throwable e){
            System.out.println("combiletbh2 tbh1.len="+C3_input.length+" y.len="+y2_bs.length);
            throw new RuntimeException(e);
        }
        C3 = sm3hash(C3_input);//sc3(256位)

        // C1 is carried as two DER INTEGERs rather than an encoded point, and sm2Decrypt reads
        // them back by position.
        ASN1Integer c1x = new ASN1Integer(C1.getAffineXCoord().toBigInteger());
        ASN1Integer c1y = new ASN1Integer(C1.getAffineYCoord().toBigInteger());

        ASN1OctetString c3 = new DEROctetString(C3);

        ASN1OctetString c2 = new DEROctetString(C2);

        ASN1Encodable[] enc = new ASN1Encodable[4];
        enc[0] = c1x;
        enc[1] = c1y;
        enc[2] = c3;
        enc[3] = c2;
        // Element order is C1x, C1y, C3, C2; sm2Decrypt reads indices 0 to 3 with casts that
        // depend on this order.
        ASN1Sequence aa = new DERSequence(enc);
        byte[] ad;
        try {
            ad = aa.getEncoded();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return ad;
    }

    private static byte[] sm2Decrypt(SM2PrivateKey key, byte[] msg){

        ASN1Sequence as = null;
        // Malformed DER surfaces as a RuntimeException wrapping the IOException, and a SEQUENCE
        // with other element types fails at the casts below.
        try{
            as = (ASN1Sequence) ASN1Sequence.fromByteArray(msg);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        ASN1Integer c1x = (ASN1Integer)as.getObjectAt(0);
        ASN1Integer c1y = (ASN1Integer)as.getObjectAt(1);
        ASN1OctetString c3 = (ASN1OctetString)as.getObjectAt(2);
        ASN1OctetString c2 = (ASN1OctetString)as.getObjectAt(3);

        // getPositiveValue reads the coordinates as unsigned before the point is rebuilt on the
        // curve.
        ECPoint C1 = curve.createPoint(c1x.getPositiveValue(), c1y.getPositiveValue());
        byte[] C2_origin = c2.getOctets();
        byte[] C3_origin = c3.getOctets();

        ECPoint S = C1.multiply(key.getParameters().getH()).normalize();
        if(S.equals(BigInteger.ZERO)){
            throw new RuntimeException(" C1 multiply h is zero");
        }

        // d·C1 equals k·Q from encryption, so x2 and y2 here match the sender's and KDF gives the
        // same key stream.
        ECPoint C1_multiply_d = C1.multiply(key.getD()).normalize();
        byte[] x2_bs = C1_multiply_d.getAffineXCoord().toBigInteger().toByteArray();
        byte[] y2_bs = C1_multiply_d.getAffineYCoord().toBigInteger().toByteArray();
        byte[] args = combineByteArray(x2_bs, 32, y2_bs, 32);

        //反解密
        byte[] t = KDF(args, C2_origin.length);
        // Unlike encryption, which retries, an all-zero stream here is an error, because k is
        // fixed by the ciphertext.
        BigInteger t1 = new BigInteger(1, t);
        if(t.length > 0 && t1.equals(BigInteger.ZERO)){
            throw new RuntimeException("KDF return  zero");
        }

        byte[] M = new byte[C2_origin.length];
        for (int i = 0; i < M.length; i++) {
            M[i] = (byte) ((C2_origin[i] ^ t[i]) & 0xFF);
        }

        // The hash input is rebuilt exactly as in sm2Encrypt, x2 padded to 32, then M, then y2
        // padded to 32, so a tampered C2 changes u.
        byte[] u_args = combineByteArray(x2_bs, 32, M, M.length);
        u_args = combineByteArray(u_args, u_args.length, y2_bs, 32);

        byte[] u = sm3hash(u_args);

        BigInteger u2 = new BigInteger(1, u);
        BigInteger c32 = new BigInteger(1, C3_origin);

        // M is returned only when the recomputed digest equals C3; otherwise an exception is
        // thrown and M is discarded.
        if(u2.equals(c32)){
            return M;
        }else{
            throw new RuntimeException("decrypt reult not match C3");
        }
    }

    protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen) throws IllegalBlockSizeException, BadPaddingException {
        // Exactly inputLen bytes from inputOffset are copied into a standalone array; the cast
        // relies on engineInit having stored the SM2 key type for this direction.
        if (encrypt) {
            byte[] msg = new byte[inputLen];
            System.arraycopy(input, inputOffset, msg, 0, inputLen);
            return sm2Encrypt((SM2PublicKey)key, msg);
        }else{
            byte[] msg = new byte[inputLen];
            System.arraycopy(input, inputOffset, msg, 0, inputLen);
            return sm2Decrypt((SM2PrivateKey)key, msg);
        }
    }

    protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
        byte[] out = engineDoFinal(input, inputOffset, inputLen);
        // The full result is computed before the space check, so on ShortBufferException output is
        // left untouched.
        if (output.length - outputOffset < out.length) {
            throw new ShortBufferException("output buffer too short");
        }
        System.arraycopy(out, 0, output, outputOffset, out.length);
        return out.length;
    }

    protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException {
        // AlgorithmParameters are ignored, as the spec form ignores its params.
        engineInit(opmode, key, (AlgorithmParameterSpec) null, random);
    }

    protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
        // The comparison ignores case, so none also passes.
        if (!"NONE".equalsIgnoreCase(mode)) {
            throw new NoSuchAlgorithmException("can't support mode " + mode);
        }
    }

    protected void engineSetPadding(String padding) throws NoSuchPaddingException {
        if (!"NoPadding".equalsIgnoreCase(padding)) {
            throw new NoSuchPaddingException("padding " + padding + " unknown");
        }
    }

    protected int engineGetBlockSize() {
        // A block size of 0 tells the JCE this is not a block cipher.
        return 0;
    }

    // 加密输出: DER SEQUENCE { C1x, C1y, C3, C2 }, less than 128 bytes more than the input
    protected int engineGetOutputSize(int inputLen) {
        // For decryption inputLen is only an upper bound, since the plaintext is C2 alone, which
        // is shorter than the DER input.
        return encrypt ? inputLen + 128 : inputLen;
    }

    protected byte[] engineGetIV() {
        // There is no IV; the per-message randomness is k, drawn inside sm2Encrypt.
        return null;
    }

    protected AlgorithmParameters engineGetParameters() {
        return null;
    }

    protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
        // Since both update methods throw, callers must pass all data to doFinal in a single call.
        throw new UnsupportedOperationException("SM2 takes its whole input in doFinal");
    }

    protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) {
        throw new UnsupportedOperationException("SM2 takes its whole input in doFinal");
    }
}
