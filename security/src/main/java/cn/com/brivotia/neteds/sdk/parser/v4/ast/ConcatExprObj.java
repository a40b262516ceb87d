/*
 * Keeps the flattened parts of a concatenation and hands placeholder listing and encryption to
 * FunctionObj's shared helpers, so both follow the parts' written order.
 */
package cn.com.brivotia.neteds.sdk.parser.v4.ast;

import cn.com.brivotia.neteds.sdk.druid.sql.ast.SQLExpr;
import lombok.Getter;
import lombok.Setter;

import java.util.ArrayList;
import java.util.List;

/**
 * a || b || c, flattened into its parts; the value parts are encrypted like CONCAT's.
 */
@Getter
@Setter
public class ConcatExprObj extends ExprObj implements SqlEncryptable {

    private List<SqlObj> parts = new ArrayList<>();

    public ConcatExprObj(SQLExpr expr) {
        super(expr);
    }

    @Override
    public List<EncryptableValueObj> getVariantRefs() {
        return FunctionObj.variantRefsOf(parts);
    }

    @Override
    public void encrypt(String columnName, String operation) {
        FunctionObj.encryptAll(parts, columnName, operation);
    }

    /**
     * Leaves every part unchanged: each part is only a piece of the compared value, so no part
     * gets an HMAC suffix.
     */
    @Override
    public void hmac(String columnName, SqlObj identifier) {
    }
}
