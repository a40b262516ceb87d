package cn.com.brivotia.neteds.sdk.parser.v4.ast;

import lombok.Getter;

/**
 * left operator right, with the value on the right (the visitor swaps "? = col"). For EXISTS,
 * ALL, SOME and ANY the left is null; for an insert row the left is the InsertObj.
 */
@Getter
public class ConditionObj extends SqlObj {

    private final SqlObj left;

    /**
     * This is the only side the visitor encrypts, which is why values are swapped onto it.
     */
    private final SqlObj right;

    private final String operator;

    public ConditionObj(SqlObj left, SqlObj right, String operator) {
        this.left = left;
        this.right = right;
        this.operator = operator;
    }

    @Override
    public String toString() {
        // A null left prints as the text "null", as for EXISTS conditions.
        return left + " " + operator + " " + right;
    }
}
