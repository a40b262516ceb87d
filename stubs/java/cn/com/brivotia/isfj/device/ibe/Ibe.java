/*
 * STAND-IN for the native SM9 engine (the JNI library behind Ibe). This is NOT SM9: no served
 * package does SM9 pairings, so identity-based keys are made on the SM2 curve instead, handing
 * on to BouncyCastle (relocated) for the curve arithmetic, SM2 encryption, SM2 signatures and SM3.
 * Master secret s, master public P = s*G; a user's key is d = s + H(hid || id) mod n, and anyone
 * with P and the id gets the user's public point P + H(hid || id)*G. Two user keys of one master
 * reveal s: for tests only.
 * Layouts: master public key = compressed P of seed type t at 33*(t-1) (types 1 sign, 2 exchange,
 * 3 encrypt); master private key = s of seed type t at 32*(t-1); user key = sign d at 0, encrypt d
 * at 32; user key ext = sign and encrypt public points (uncompressed) at 0 and 65.
 * Ciphertext = SM2 C1||C3||C2 then zero bytes; signature = SM2 r||s then zero bytes.
 */
package cn.com.brivotia.isfj.device.ibe;

import cn.com.brivotia.isfj.asn1.gm.GMNamedCurves;
import cn.com.brivotia.isfj.asn1.x9.X9ECParameters;
import cn.com.brivotia.isfj.crypto.digests.SM3Digest;
import cn.com.brivotia.isfj.crypto.engines.SM2Engine;
import cn.com.brivotia.isfj.crypto.params.ECDomainParameters;
import cn.com.brivotia.isfj.crypto.params.ECPrivateKeyParameters;
import cn.com.brivotia.isfj.crypto.params.ECPublicKeyParameters;
import cn.com.brivotia.isfj.crypto.params.ParametersWithRandom;
import cn.com.brivotia.isfj.crypto.signers.PlainDSAEncoding;
import cn.com.brivotia.isfj.crypto.signers.SM2Signer;
import cn.com.brivotia.isfj.math.ec.ECPoint;
import cn.com.brivotia.isfj.util.BigIntegers;
import cn.com.brivotia.isfj.util.ByteArrayUtil;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicLong;

public class Ibe {
    private static final X9ECParameters X9 = GMNamedCurves.getByName("sm2p256v1");
    private static final ECDomainParameters DOMAIN = new ECDomainParameters(X9);
    private static final BigInteger N = X9.getN();
    private static final int HID_SIGN = 1, HID_ENC = 3;
    private static final AtomicLong HANDLES = new AtomicLong();

    public long ibeInit() {
        return HANDLES.incrementAndGet();
    }

    public int ibeGenMasterKeys(long handler, byte[][] keySeeds, int[] seedTypes, int[] pubKeyInts,
            int[] privKeyInts, byte[] pubKeyBytes, byte[] privKeyBytes) {
        byte[] pub = new byte[pubKeyInts.length * 4];
        byte[] prv = new byte[privKeyInts.length * 4];
        for (int i = 0; i < keySeeds.length; i++) {
            int t = seedTypes[i];
            BigInteger s = new BigInteger(1, keySeeds[i]).mod(N);
            if (t < 1 || t > 3 || s.signum() == 0) {
                return 0;
            }
            System.arraycopy(BigIntegers.asUnsignedByteArray(32, s), 0, prv, 32 * (t - 1), 32);
            System.arraycopy(X9.getG().multiply(s).normalize().getEncoded(true), 0, pub, 33 * (t - 1), 33);
        }
        System.arraycopy(ByteArrayUtil.byteArrayToIntArray(pub), 0, pubKeyInts, 0, pubKeyInts.length);
        System.arraycopy(ByteArrayUtil.byteArrayToIntArray(prv), 0, privKeyInts, 0, privKeyInts.length);
        System.arraycopy(pub, 0, pubKeyBytes, 0, Math.min(pub.length, pubKeyBytes.length));
        System.arraycopy(prv, 0, privKeyBytes, 0, Math.min(prv.length, privKeyBytes.length));
        return 1;
    }

    public int ibeGenUserKeys(long handler, int[] mpk, int[] msk, byte[] uid, int uidLen, byte[] userKey,
            byte[] userKeyExt) {
        byte[] prv = ByteArrayUtil.intArrayToByteArray(msk, 0, msk.length);
        byte[] id = Arrays.copyOf(uid, uidLen);
        BigInteger ds = new BigInteger(1, Arrays.copyOfRange(prv, 0, 32)).add(h(HID_SIGN, id)).mod(N);
        BigInteger de = new BigInteger(1, Arrays.copyOfRange(prv, 64, 96)).add(h(HID_ENC, id)).mod(N);
        if (ds.signum() == 0 || de.signum() == 0) {
            return 0;
        }
        System.arraycopy(BigIntegers.asUnsignedByteArray(32, ds), 0, userKey, 0, 32);
        System.arraycopy(BigIntegers.asUnsignedByteArray(32, de), 0, userKey, 32, 32);
        System.arraycopy(X9.getG().multiply(ds).normalize().getEncoded(false), 0, userKeyExt, 0, 65);
        System.arraycopy(X9.getG().multiply(de).normalize().getEncoded(false), 0, userKeyExt, 65, 65);
        return 1;
    }

    public int ibeEncrypt(long handler, byte[] encParam, UserPublicKey publicKey, byte[] msg, int msgLen,
            byte[] rand, byte[] cipher) {
        try {
            SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
            engine.init(true, new ParametersWithRandom(userPoint(encParam, HID_ENC, publicKey), random(rand)));
            byte[] c = engine.processBlock(msg, 0, msgLen);
            if (c.length > cipher.length) {
                return 0;
            }
            System.arraycopy(c, 0, cipher, 0, c.length);
            return 1;
        } catch (Exception e) {
            return 0;
        }
    }

    public int ibeDecrypt(long handler, UserPublicKey publicKey, byte[] privateKey, byte[] cipher, int cipherLen,
            byte[] plain) {
        try {
            SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
            engine.init(false, new ECPrivateKeyParameters(new BigInteger(1, Arrays.copyOfRange(privateKey, 32, 64)),
                    DOMAIN));
            int len = 65 + 32 + plain.length;
            if (len > cipherLen) {
                return 0;
            }
            byte[] p = engine.processBlock(cipher, 0, len);
            System.arraycopy(p, 0, plain, 0, p.length);
            return 1;
        } catch (Exception e) {
            return 0;
        }
    }

    public int ibeSignature(long handler, byte[] signParam, byte[] privateKey, byte[] msg, int msgLen, byte[] rand,
            byte[] signature) {
        try {
            SM2Signer signer = new SM2Signer(PlainDSAEncoding.INSTANCE);
            signer.init(true, new ParametersWithRandom(
                    new ECPrivateKeyParameters(new BigInteger(1, Arrays.copyOfRange(privateKey, 0, 32)), DOMAIN),
                    random(rand)));
            signer.update(msg, 0, msgLen);
            byte[] sig = signer.generateSignature();
            System.arraycopy(sig, 0, signature, 0, sig.length);
            return 1;
        } catch (Exception e) {
            return 0;
        }
    }

    public int ibeVerify(long handler, byte[] signParam, UserPublicKey publicKey, byte[] msg, int msgLen,
            byte[] signature) {
        try {
            SM2Signer signer = new SM2Signer(PlainDSAEncoding.INSTANCE);
            signer.init(false, userPoint(signParam, HID_SIGN, publicKey));
            signer.update(msg, 0, msgLen);
            return signer.verifySignature(Arrays.copyOf(signature, 64)) ? 1 : 0;
        } catch (Exception e) {
            return 0;
        }
    }

    /** H(hid || id) mod n, by SM3. */
    private static BigInteger h(int hid, byte[] id) {
        SM3Digest d = new SM3Digest();
        d.update((byte) hid);
        d.update(id, 0, id.length);
        byte[] out = new byte[32];
        d.doFinal(out, 0);
        return new BigInteger(1, out).mod(N);
    }

    /** The user's public point from the master public key and the identity. */
    private static ECPublicKeyParameters userPoint(byte[] masterPublicKey, int hid, UserPublicKey publicKey) {
        ECPoint p = X9.getCurve().decodePoint(Arrays.copyOfRange(masterPublicKey, 33 * (hid - 1), 33 * hid));
        return new ECPublicKeyParameters(p.add(X9.getG().multiply(h(hid, publicKey.getId()))).normalize(), DOMAIN);
    }

    private static SecureRandom random(byte[] rand) {
        SecureRandom r = new SecureRandom();
        if (rand != null) {
            r.setSeed(rand);
        }
        return r;
    }
}
