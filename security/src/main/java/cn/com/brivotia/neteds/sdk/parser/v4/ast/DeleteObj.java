package cn.com.brivotia.neteds.sdk.parser.v4.ast;

import cn.com.brivotia.neteds.sdk.druid.sql.ast.statement.SQLDeleteStatement;

/**
 * A DELETE statement: its table under "from", its conditions under "where".
 */
public class DeleteObj extends QueryObj {

    /**
     * The SQLDeleteStatement is kept as this node's expression.
     */
    public DeleteObj(SQLDeleteStatement statement) {
        super(statement);
    }
}
