package cn.com.brivotia.neteds.sdk.parser.v4.ast;

import cn.com.brivotia.neteds.sdk.druid.sql.ast.SQLExpr;
import lombok.Getter;
import lombok.Setter;

/**
 * A column reference: name, and the table or alias it is qualified with (null when bare).
 */
@Getter
@Setter
public class ColumnObj extends ExprObj {

    private String name;

    /**
     * Set only for a qualified SQLPropertyExpr; toSqlObj leaves it null for a bare identifier.
     */
    private String owner;

    public ColumnObj(SQLExpr expr) {
        super(expr);
    }
}
