package cn.com.brivotia.isfj.jcajce.provider.asymmetric.util;

import cn.com.brivotia.isfj.asn1.x9.X9ECParameters;
import cn.com.brivotia.isfj.crypto.ec.CustomNamedCurves;
import cn.com.brivotia.isfj.jcajce.provider.asymmetric.sm2.SM2PrivateKey;
import cn.com.brivotia.isfj.jcajce.provider.asymmetric.sm2.SM2PublicKey;
import cn.com.brivotia.isfj.jce.spec.ECNamedCurveParameterSpec;
import cn.com.brivotia.isfj.math.ec.ECPoint;

import java.math.BigInteger;
import java.util.Arrays;

/**
 * SM2 曲线 (sm2p256v1) 工具: raw coordinates and scalars to points and SM2 keys.
 */
public class SM2Util {
    /**
     * SM2_SPEC below reads this field during static initialization, so this declaration must stay
     * above it.
     */
    private static final X9ECParameters SM2 = CustomNamedCurves.getByName("sm2p256v1");

    /** The SM2 curve parameters, named sm2p256v1. */
    public static final ECNamedCurveParameterSpec SM2_SPEC = new ECNamedCurveParameterSpec("sm2p256v1",
            SM2.getCurve(), SM2.getG(), SM2.getN(), SM2.getH(), SM2.getSeed());

    /** x || y (each half of the bytes, no 04 prefix) to a point; a point off the SM2 curve is refused. */
    public static ECPoint pack2Point(byte[] xy) {
        // Example: 64 bytes split into 32 for x and 32 for y. With an odd length, y gets one byte
        // more. Both halves are read as unsigned.
        int half = xy.length / 2;
        return SM2.getCurve().validatePoint(new BigInteger(1, Arrays.copyOfRange(xy, 0, half)),
                new BigInteger(1, Arrays.copyOfRange(xy, half, xy.length)));
    }

    /** A point to an SM2 public key; a point off the SM2 curve is refused. */
    public static SM2PublicKey pack2PublicKey(ECPoint q) {
        // The point must be normalized first because getAffineXCoord and getAffineYCoord require
        // affine coordinates.
        q = q.normalize();
        return new SM2PublicKey(SM2.getCurve().validatePoint(q.getAffineXCoord().toBigInteger(),
                q.getAffineYCoord().toBigInteger()));
    }

    /** A private scalar d to an SM2 private key. */
    public static SM2PrivateKey pack2PrivateKey(BigInteger d) {
        return new SM2PrivateKey(d);
    }
}
