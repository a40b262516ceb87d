package cn.com.brivotia.neteds.sdk.parser.v4.ast;

import cn.com.brivotia.neteds.sdk.druid.sql.ast.SQLObject;
import lombok.Getter;

/**
 * A node made from one Druid SQL object, which it keeps.
 */
@Getter
public abstract class ExprObj extends SqlObj {

    private final SQLObject expr;

    protected ExprObj(SQLObject expr) {
        this.expr = expr;
    }

    @Override
    public String toString() {
        return String.valueOf(expr);
    }
}
