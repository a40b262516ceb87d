package cn.com.brivotia.neteds.sdk.parser.sql.model;

import cn.com.brivotia.neteds.sdk.druid.DbType;
import cn.com.brivotia.neteds.sdk.druid.sql.SQLUtils;
import cn.com.brivotia.neteds.sdk.druid.sql.ast.SQLExpr;
import cn.com.brivotia.neteds.sdk.druid.sql.ast.statement.SQLJoinTableSource;
import cn.com.brivotia.neteds.sdk.util.SqlHelper;

import java.util.Locale;

/**
 * A column (or another select-list expression) met in a statement, with the table scope it was
 * bound to and, once known, its full "TABLE.COLUMN" name.
 */
public class ColumnRef {

    private final SQLExpr expr;
    private final String simpleName;
    private final String owner;
    private final boolean extend;
    private TableScope tableScope;
    private String fullName;
    /**
     * The column of a derived table's select list this column reads
     */
    private ColumnRef source;

    /**
     * A column read from the tree; expressions that are no column are named by their SQL text.
     */
    public ColumnRef(SQLExpr expr, boolean extend) {
        this.expr = expr;
        String name = SqlHelper.getColumnName(expr);
        // Not given a dbType here, while toKey prints with one, so the two texts can differ.
        this.simpleName = name != null ? name : SQLUtils.toSQLString(expr);
        this.owner = SqlHelper.getOwner(expr);
        this.extend = extend;
    }

    public ColumnRef(String simpleName, TableScope tableScope, boolean extend) {
        this.expr = null;
        this.simpleName = SqlHelper.normalizeName(simpleName);
        this.owner = null;
        this.tableScope = tableScope;
        this.extend = extend;
    }

    public SQLExpr getExpr() {
        return expr;
    }

    public String getSimpleName() {
        return simpleName;
    }

    public String getOwner() {
        return owner;
    }

    public boolean isExtend() {
        return extend;
    }

    /**
     * Its own scope; a column of a derived table (unbound or bound to the derived table) takes
     * the scope of the column it reads.
     */
    public TableScope getTableScope() {
        // A physical table or a join keeps its own scope. Anything else, or no scope at all,
        // defers to the column it reads, following the chain as far as it goes.
        if (source != null && (tableScope == null || !tableScope.isPhysical()
                && !(tableScope.getTableSource() instanceof SQLJoinTableSource))) {
            return source.getTableScope();
        }
        return tableScope;
    }

    public void setTableScope(TableScope tableScope) {
        this.tableScope = tableScope;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public void setSource(ColumnRef source) {
        // A direct self-link would make getTableScope recurse without end.
        if (source != this) {
            this.source = source;
        }
    }

    /**
     * The key one select scope knows this column by: owner and name, or the SQL text.
     */
    public String toKey(DbType dbType) {
        // A column keys as owner and name, and any other expression as its SQL text, both upper
        // case. For example "t.name" gives "T.NAME" and "name" gives "NAME". A column built from a
        // name alone has no expr and keys by its name.
        String text = expr != null && SqlHelper.getColumnName(expr) == null
                ? SQLUtils.toSQLString(expr, dbType) : (owner == null ? "" : owner + ".") + simpleName;
        return text.toUpperCase(Locale.ROOT);
    }

    @Override
    public String toString() {
        // Prefers the resolved full name once it is set.
        return fullName != null ? fullName : (owner == null ? "" : owner + ".") + simpleName;
    }
}
