package cn.com.brivotia.neteds.sdk.parser.v4.ast;

import cn.com.brivotia.neteds.sdk.druid.sql.ast.expr.SQLMethodInvokeExpr;
import lombok.Getter;
import lombok.Setter;

import java.util.ArrayList;
import java.util.List;

/**
 * A function call. Compared with a column, the values among its arguments are encrypted for that
 * column (to_char(?) = col binds ? to col); no HMAC is added to a part of a value.
 */
@Getter
@Setter
public class FunctionObj extends ExprObj implements SqlEncryptable {

    private String name;

    private List<SqlObj> arguments = new ArrayList<>();

    public FunctionObj(SQLMethodInvokeExpr expr) {
        super(expr);
    }

    @Override
    public List<EncryptableValueObj> getVariantRefs() {
        return variantRefsOf(arguments);
    }

    @Override
    public void encrypt(String columnName, String operation) {
        encryptAll(arguments, columnName, operation);
    }

    @Override
    public void hmac(String columnName, SqlObj identifier) {
    }

    /**
     * Placeholders are gathered in argument order. A nested function or concat adds its own
     * recursively, while columns and plain values add none.
     */
    static List<EncryptableValueObj> variantRefsOf(List<SqlObj> parts) {
        List<EncryptableValueObj> refs = new ArrayList<>();
        for (SqlObj part : parts) {
            if (part instanceof SqlEncryptable) {
                refs.addAll(((SqlEncryptable) part).getVariantRefs());
            }
        }
        return refs;
    }

    /**
     * Every encryptable part gets the same column and operation, and the other parts are passed
     * over.
     */
    static void encryptAll(List<SqlObj> parts, String columnName, String operation) {
        for (SqlObj part : parts) {
            if (part instanceof SqlEncryptable) {
                ((SqlEncryptable) part).encrypt(columnName, operation);
            }
        }
    }
}
