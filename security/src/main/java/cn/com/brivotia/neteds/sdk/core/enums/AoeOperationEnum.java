package cn.com.brivotia.neteds.sdk.core.enums;

/**
 * Operation of a gateway (aoe) crypt: 0 encrypt, 1 decrypt, 2 trapdoor (searchable index).
 */
public enum AoeOperationEnum {
    ENCRYPT(0),
    DECRYPT(1),
    TRAP_DOOR(2);

    /**
     * Each number is unique, so the lookup by number matches at most one constant.
     */
    private final Integer value;

    AoeOperationEnum(Integer value) {
        this.value = value;
    }

    public Integer getValue() {
        return value;
    }

    /**
     * Looks an operation up by its number.
     *
     * @return the operation, or null for null or an unknown number
     */
    public static AoeOperationEnum valueOf(Integer value) {
        for (AoeOperationEnum operation : values()) {
            // Comparing from the constant's side means a null argument matches nothing instead of
            // throwing.
            if (operation.value.equals(value)) {
                return operation;
            }
        }
        return null;
    }
}
