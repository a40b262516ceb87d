package cn.com.brivotia.neteds.sdk.parser.sql.model;

import cn.com.brivotia.neteds.sdk.druid.sql.ast.statement.SQLExprTableSource;
import cn.com.brivotia.neteds.sdk.druid.sql.ast.statement.SQLTableSource;
import cn.com.brivotia.neteds.sdk.util.SqlHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The table source a statement or select block reads from.
 */
public class TableScope {

    private final SQLTableSource tableSource;
    /**
     * Kept in the order they were added; getChildren returns the live list.
     */
    private final List<TableScope> children = new ArrayList<>();

    public TableScope(SQLTableSource tableSource) {
        this.tableSource = tableSource;
    }

    public SQLTableSource getTableSource() {
        return tableSource;
    }

    public String getAlias() {
        // Null when there is no table source or it has no alias.
        return tableSource == null ? null : SqlHelper.normalizeName(tableSource.getAlias());
    }

    /**
     * The table name of a physical table, null for joins and derived tables.
     */
    public String getName() {
        return SqlHelper.getTableName(tableSource);
    }

    /**
     * The physical table its columns belong to, null when that takes the alias map of a join or
     * derived table to find.
     */
    public String getResolvedName() {
        // The same test as isPhysical: only an SQLExprTableSource names a table by itself.
        return tableSource instanceof SQLExprTableSource ? getName() : null;
    }

    public boolean isPhysical() {
        return tableSource instanceof SQLExprTableSource;
    }

    public void addChild(TableScope child) {
        children.add(child);
    }

    public List<TableScope> getChildren() {
        return children;
    }
}
