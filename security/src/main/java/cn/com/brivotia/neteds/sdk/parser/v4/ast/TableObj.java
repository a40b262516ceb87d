package cn.com.brivotia.neteds.sdk.parser.v4.ast;

import cn.com.brivotia.neteds.sdk.druid.sql.ast.statement.SQLExprTableSource;
import lombok.Getter;
import lombok.Setter;

/**
 * A named table: its name, and the schema it is qualified with (null when bare).
 */
@Getter
@Setter
public class TableObj extends ExprObj {

    private String name;

    /**
     * Set only for a schema-qualified SQLPropertyExpr name, from its owner name.
     */
    private String owner;

    public TableObj(SQLExprTableSource tableSource) {
        super(tableSource);
    }
}
