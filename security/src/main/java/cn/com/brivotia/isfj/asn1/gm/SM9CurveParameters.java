package cn.com.brivotia.isfj.asn1.gm;

import java.math.BigInteger;

/**
 * Parameters of the SM9 BN curve (GM/T 0044).
 */
public class SM9CurveParameters {

    /** Order N of the groups G1, G2 and GT. */
    public static final BigInteger N = new BigInteger(
            "B640000002A3A6F1D603AB4FF58EC74449F2934B18EA8BEEE56EE19CD69ECF25", 16);
}
