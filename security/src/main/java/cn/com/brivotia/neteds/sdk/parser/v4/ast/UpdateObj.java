package cn.com.brivotia.neteds.sdk.parser.v4.ast;

import cn.com.brivotia.neteds.sdk.druid.sql.ast.statement.SQLUpdateStatement;

/**
 * An UPDATE statement: its table under "from", SET col = value under "update_set", conditions
 * under "where".
 */
public class UpdateObj extends QueryObj {

    /**
     * The SQLUpdateStatement is kept as this node's expression.
     */
    public UpdateObj(SQLUpdateStatement statement) {
        super(statement);
    }
}
