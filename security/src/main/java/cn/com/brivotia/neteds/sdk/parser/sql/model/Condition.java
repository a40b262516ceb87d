/*
 * Holds one comparison found in a statement: the column side, the operator text, which the legacy
 * parser tests for LIKE and NOT LIKE, and the value side, which may be a literal, a placeholder or
 * a call that holds placeholders.
 */
package cn.com.brivotia.neteds.sdk.parser.sql.model;

import cn.com.brivotia.neteds.sdk.druid.sql.ast.SQLExpr;

/**
 * A comparison of a column with a value (literal, placeholder or expression).
 */
public class Condition {

    private final ColumnRef column;
    private final String operator;
    private final SQLExpr expr;

    public Condition(ColumnRef column, String operator, SQLExpr expr) {
        this.column = column;
        this.operator = operator;
        this.expr = expr;
    }

    public ColumnRef getColumn() {
        return column;
    }

    public String getOperator() {
        return operator;
    }

    public SQLExpr getExpr() {
        return expr;
    }

    @Override
    public String toString() {
        return column + " " + operator + " " + expr;
    }
}
