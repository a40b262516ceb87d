package cn.com.brivotia.isfj.jcajce.provider.asymmetric.ec;

import cn.com.brivotia.isfj.jce.provider.BouncyCastleProvider;
import cn.com.brivotia.isfj.jce.spec.ECPrivateKeySpec;

/**
 * INFOSEC EC 私钥: a scalar d with its curve parameters.
 */
public class INFOSECECPrivateKey extends BCECPrivateKey {
    private static final long serialVersionUID = 1L;

    public INFOSECECPrivateKey(ECPrivateKeySpec spec) {
        // The algorithm name is fixed to "EC" whatever curve the spec describes.
        super("EC", spec, BouncyCastleProvider.CONFIGURATION);
    }
}
