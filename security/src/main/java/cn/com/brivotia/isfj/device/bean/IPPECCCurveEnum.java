package cn.com.brivotia.isfj.device.bean;

/**
 * Standard curves of the IPP ECC engine, with the type code passed to it and the curve's
 * standard name.
 */
public enum IPPECCCurveEnum {
    /**
     * Type codes run from 1 to 6 in declaration order; fromType depends on each code being unique.
     */
    ippECPstd192r1(1, "secp192r1"),
    ippECPstd224r1(2, "secp224r1"),
    IppECCBStd239k1(3, "sect239k1"),
    ippECPstd256r1(4, "secp256r1"),
    ippECPstd384r1(5, "secp384r1"),
    ippECPstd521r1(6, "secp521r1");

    private final int type;
    private final String curveName;

    IPPECCCurveEnum(int type, String curveName) {
        this.type = type;
        this.curveName = curveName;
    }

    public int getType() {
        return type;
    }

    public String getCurveName() {
        return curveName;
    }

    /** The curve of a type code, or null for an unknown code. */
    public static IPPECCCurveEnum fromType(int type) {
        // A linear scan over the constants. An unknown code returns null, which callers must
        // handle.
        for (IPPECCCurveEnum c : values()) {
            if (c.type == type) {
                return c;
            }
        }
        return null;
    }
}
