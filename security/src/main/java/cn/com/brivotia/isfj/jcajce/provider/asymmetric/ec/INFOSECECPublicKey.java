package cn.com.brivotia.isfj.jcajce.provider.asymmetric.ec;

import cn.com.brivotia.isfj.jce.provider.BouncyCastleProvider;
import cn.com.brivotia.isfj.jce.spec.ECPublicKeySpec;

/**
 * INFOSEC EC 公钥: a point Q with its curve parameters.
 */
public class INFOSECECPublicKey extends BCECPublicKey {
    private static final long serialVersionUID = 1L;

    public INFOSECECPublicKey(ECPublicKeySpec spec) {
        // The algorithm name is fixed to "EC" whatever curve the spec describes.
        super("EC", spec, BouncyCastleProvider.CONFIGURATION);
    }
}
