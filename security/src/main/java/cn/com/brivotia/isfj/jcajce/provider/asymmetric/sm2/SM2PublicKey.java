/*
 * Wraps a point Q as a BCECPublicKey named SM2 on the sm2p256v1 parameters of SM2Util.SM2_SPEC.
 * SM2Util.pack2PublicKey normalizes Q and checks that it is on the curve before calling this.
 */
package cn.com.brivotia.isfj.jcajce.provider.asymmetric.sm2;

import cn.com.brivotia.isfj.jcajce.provider.asymmetric.ec.BCECPublicKey;
import cn.com.brivotia.isfj.jcajce.provider.asymmetric.util.SM2Util;
import cn.com.brivotia.isfj.jce.provider.BouncyCastleProvider;
import cn.com.brivotia.isfj.jce.spec.ECPublicKeySpec;
import cn.com.brivotia.isfj.math.ec.ECPoint;

/**
 * SM2 公钥: a point Q on the SM2 curve.
 */
public class SM2PublicKey extends BCECPublicKey {
    private static final long serialVersionUID = 1L;

    public SM2PublicKey(ECPoint q) {
        super("SM2", new ECPublicKeySpec(q, SM2Util.SM2_SPEC), BouncyCastleProvider.CONFIGURATION);
    }
}
