package cn.com.brivotia.neteds.sdk.parser.v4.ast;

import cn.com.brivotia.neteds.sdk.druid.sql.ast.SQLExpr;

/**
 * A value no column rule is applied to (NULL, a boolean, an unencryptable literal...).
 */
public class ValueObj extends ExprObj {

    /**
     * EncryptableValueObj extends this class, so a ValueObj test also matches literals and
     * placeholders that can be encrypted.
     */
    public ValueObj(SQLExpr expr) {
        super(expr);
    }
}
