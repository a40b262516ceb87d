/*
 * Wraps a private scalar d as a BCECPrivateKey named SM2, always on the sm2p256v1 parameters of
 * SM2Util.SM2_SPEC with the provider's shared configuration. SM2Util.pack2PrivateKey builds one
 * this way.
 */
package cn.com.brivotia.isfj.jcajce.provider.asymmetric.sm2;

import cn.com.brivotia.isfj.jcajce.provider.asymmetric.ec.BCECPrivateKey;
import cn.com.brivotia.isfj.jcajce.provider.asymmetric.util.SM2Util;
import cn.com.brivotia.isfj.jce.provider.BouncyCastleProvider;
import cn.com.brivotia.isfj.jce.spec.ECPrivateKeySpec;

import java.math.BigInteger;

/**
 * SM2 私钥: a scalar d on the SM2 curve.
 */
public class SM2PrivateKey extends BCECPrivateKey {
    private static final long serialVersionUID = 1L;

    public SM2PrivateKey(BigInteger d) {
        super("SM2", new ECPrivateKeySpec(d, SM2Util.SM2_SPEC), BouncyCastleProvider.CONFIGURATION);
    }
}
