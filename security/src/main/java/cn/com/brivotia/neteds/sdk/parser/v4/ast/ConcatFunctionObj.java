package cn.com.brivotia.neteds.sdk.parser.v4.ast;

import cn.com.brivotia.neteds.sdk.druid.sql.ast.expr.SQLMethodInvokeExpr;

/**
 * CONCAT(a, b, ...): each value part is encrypted for the compared column, so a LIKE pattern
 * CONCAT('%', ?, '%') encrypts only the bound value.
 */
public class ConcatFunctionObj extends FunctionObj {

    /**
     * Adds no behaviour of its own; each argument is encrypted through FunctionObj.
     */
    public ConcatFunctionObj(SQLMethodInvokeExpr expr) {
        super(expr);
    }
}
