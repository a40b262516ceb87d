package cn.com.brivotia.device.card.ccore;

/**
 * 密码卡对称算法标识 (SGD ids): the low byte is the mode (ECB 0x01, CBC 0x02, CFB 0x04, OFB 0x08,
 * CTR 0x20), the next bits the algorithm (SM1 0x100, SSF33 0x200, SMS4 0x400, 3DES 0x800, AES 0x1000).
 */
public enum SymmAlgType {
    /**
     * Each value ORs the algorithm bits with the mode bits, e.g. SGD_SMS4_CBC is 0x400 | 0x02 =
     * 0x402. The number is what getValue hands to the card as algId.
     */
    SGD_SM1_ECB(0x00000101), SGD_SM1_CBC(0x00000102), SGD_SM1_CFB(0x00000104), SGD_SM1_OFB(0x00000108),
    SGD_SM1_CTR(0x00000120),
    SGD_SSF33_ECB(0x00000201), SGD_SSF33_CBC(0x00000202), SGD_SSF33_CFB(0x00000204), SGD_SSF33_OFB(0x00000208),
    SGD_SSF33_CTR(0x00000220),
    SGD_SMS4_ECB(0x00000401), SGD_SMS4_CBC(0x00000402), SGD_SMS4_CFB(0x00000404), SGD_SMS4_OFB(0x00000408),
    SGD_SMS4_CTR(0x00000420),
    SGD_AES_ECB(0x00001001), SGD_AES_CBC(0x00001002), SGD_AES_CFB(0x00001004), SGD_AES_OFB(0x00001008),
    SGD_AES_CTR(0x00001020);

    private final int value;

    SymmAlgType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
