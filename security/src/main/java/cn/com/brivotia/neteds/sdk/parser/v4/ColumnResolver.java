/*
 * Maps a column reference in a parsed statement to the upper-case "TABLE.COLUMN" it reads. resolve
 * takes a condition's left side: an insert row gives one path per listed column, and a column
 * expression goes to resolveExpr. resolveExpr climbs the expression's parents and asks resolveIn
 * at each query block or DML statement whether its FROM holds the name. resolveIn recurses through
 * joins and reaches WITH queries, derived tables and unions through resolveSelectItem, which calls
 * resolveExpr again. WITH queries are only seen after registerAlias, so they must be registered
 * before anything is resolved.
 */
package cn.com.brivotia.neteds.sdk.parser.v4;

import cn.com.brivotia.neteds.sdk.druid.DbType;
import cn.com.brivotia.neteds.sdk.druid.sql.SQLUtils;
import cn.com.brivotia.neteds.sdk.druid.sql.ast.SQLExpr;
import cn.com.brivotia.neteds.sdk.druid.sql.ast.SQLObject;
import cn.com.brivotia.neteds.sdk.druid.sql.ast.expr.SQLAllColumnExpr;
import cn.com.brivotia.neteds.sdk.druid.sql.ast.expr.SQLCaseExpr;
import cn.com.brivotia.neteds.sdk.druid.sql.ast.expr.SQLIdentifierExpr;
import cn.com.brivotia.neteds.sdk.druid.sql.ast.expr.SQLPropertyExpr;
import cn.com.brivotia.neteds.sdk.druid.sql.ast.expr.SQLQueryExpr;
import cn.com.brivotia.neteds.sdk.druid.sql.ast.statement.SQLDeleteStatement;
import cn.com.brivotia.neteds.sdk.druid.sql.ast.statement.SQLExprTableSource;
import cn.com.brivotia.neteds.sdk.druid.sql.ast.statement.SQLInsertStatement;
import cn.com.brivotia.neteds.sdk.druid.sql.ast.statement.SQLJoinTableSource;
import cn.com.brivotia.neteds.sdk.druid.sql.ast.statement.SQLSelect;
import cn.com.brivotia.neteds.sdk.druid.sql.ast.statement.SQLSelectItem;
import cn.com.brivotia.neteds.sdk.druid.sql.ast.statement.SQLSelectQueryBlock;
import cn.com.brivotia.neteds.sdk.druid.sql.ast.statement.SQLSubqueryTableSource;
import cn.com.brivotia.neteds.sdk.druid.sql.ast.statement.SQLTableSource;
import cn.com.brivotia.neteds.sdk.druid.sql.ast.statement.SQLUnionQuery;
import cn.com.brivotia.neteds.sdk.druid.sql.ast.statement.SQLUnionQueryTableSource;
import cn.com.brivotia.neteds.sdk.druid.sql.ast.statement.SQLUpdateStatement;
import cn.com.brivotia.neteds.sdk.parser.rule.ColumnRuleProvider;
import cn.com.brivotia.neteds.sdk.parser.v4.ast.ColumnObj;
import cn.com.brivotia.neteds.sdk.parser.v4.ast.ConditionObj;
import cn.com.brivotia.neteds.sdk.parser.v4.ast.InsertObj;
import cn.com.brivotia.neteds.sdk.parser.v4.ast.QueryObj;
import cn.com.brivotia.neteds.sdk.parser.v4.ast.SqlObj;
import cn.com.brivotia.neteds.sdk.parser.v4.ast.TableObj;
import cn.com.brivotia.neteds.sdk.util.SqlHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Finds the table column ("TABLE.COLUMN", upper case) behind a column reference of a statement:
 * through its qualifier or, for a bare name, the tables of its own query and then of the enclosing
 * ones, looking into derived tables, unions and WITH queries by their select items.
 */
public class ColumnResolver {

    private final ColumnRuleProvider ruleProvider;
    private final DbType dbType;
    /**
     * WITH queries by upper-case name
     */
    private final Map<String, QueryObj> aliases = new HashMap<>();

    public ColumnResolver(ColumnRuleProvider ruleProvider, DbType dbType) {
        this.ruleProvider = ruleProvider;
        this.dbType = dbType;
    }

    public void registerAlias(String alias, QueryObj query) {
        // Lookups use the upper-cased table name, so the alias should be given in upper case.
        // Registering the same name again replaces the earlier query.
        aliases.put(alias, query);
    }

    /**
     * @return the column compared on the left of the condition; for an insert row the columns of
     * the value positions, comma-separated; "" when no table column stands behind it
     */
    public String resolve(ConditionObj condition) {
        SqlObj left = condition.getLeft();
        String path = null;
        if (left instanceof InsertObj) {
            InsertObj insert = (InsertObj) left;
            // Every value position is credited to the first FROM table: INSERT INTO t (a, b) gives
            // "T.A,T.B".
            String table = upper(((TableObj) insert.getFromTables().get(0)).getName());
            List<String> paths = new ArrayList<>();
            for (ColumnObj column : insert.getColumns()) {
                paths.add(table + "." + upper(column.getName()));
            }
            path = String.join(",", paths);
        } else if (left instanceof ColumnObj) {
            // Any other kind of left side leaves path null, which is returned as "".
            path = resolveExpr((SQLExpr) ((ColumnObj) left).getExpr());
        }
        return path == null ? "" : path;
    }

    /**
     * The columns of a table in table order, for an insert that names none.
     */
    public List<ColumnObj> resolveColumns(TableObj table) {
        List<ColumnObj> columns = new ArrayList<>();
        // When the table's columns are unknown, the list stays empty and the insert gets no
        // columns.
        List<String> names = ruleProvider.getTableColumns(upper(table.getName()));
        if (names != null) {
            for (String name : names) {
                ColumnObj column = new ColumnObj(new SQLIdentifierExpr(name));
                column.setName(name);
                columns.add(column);
            }
        }
        return columns;
    }

    /**
     * The column an expression reads: a column reference, the first column of a scalar subquery,
     * or the first column result of a CASE. Null for anything else.
     */
    public String resolveExpr(SQLExpr expr) {
        if (expr instanceof SQLIdentifierExpr || expr instanceof SQLPropertyExpr) {
            String name = upper(SqlHelper.getName(expr));
            String owner = upper(SqlHelper.getOwner(expr));
            // A schema-qualified owner keeps only its last part, so "DB.T.X" compares "T" with the
            // alias or table name.
            if (owner != null && owner.contains(".")) {
                owner = owner.substring(owner.lastIndexOf('.') + 1);
            }
            // a derived table sees no columns of the query around it
            for (SQLObject scope = expr.getParent(); scope != null && !(scope instanceof SQLSubqueryTableSource
                    || scope instanceof SQLUnionQueryTableSource); scope = scope.getParent()) {
                // Scopes other than query blocks and DML statements have no FROM and are passed
                // over. The nearest scope that resolves the name wins, so a subquery's own tables
                // shadow the same name in the query around it.
                SQLTableSource from = fromOf(scope);
                String path = from == null ? null : resolveIn(from, owner, name);
                if (path != null) {
                    return path;
                }
            }
        } else if (expr instanceof SQLQueryExpr) {
            // A scalar subquery is read through the first item of its left-most block: (SELECT t.a
            // FROM t) gives "T.A".
            SQLSelectQueryBlock block = firstBlock(expr);
            if (block != null && !block.getSelectList().isEmpty()) {
                return resolveExpr(block.getSelectList().get(0).getExpr());
            }
        } else if (expr instanceof SQLCaseExpr) {
            // The first WHEN result that resolves is used. Otherwise the ELSE is tried; a missing
            // ELSE is null, which matches no branch and gives null.
            for (SQLCaseExpr.Item item : ((SQLCaseExpr) expr).getItems()) {
                String path = resolveExpr(item.getValueExpr());
                if (path != null) {
                    return path;
                }
            }
            return resolveExpr(((SQLCaseExpr) expr).getElseExpr());
        }
        return null;
    }

    /**
     * Adds label and path of each column a * (owner null) or t.* stands for.
     */
    public void expandAllColumns(SQLTableSource source, String owner, List<String> labels, List<String> paths) {
        owner = upper(owner);
        if (source instanceof SQLJoinTableSource) {
            // The left side is expanded before the right, so labels and paths follow the FROM
            // order.
            expandAllColumns(((SQLJoinTableSource) source).getLeft(), owner, labels, paths);
            expandAllColumns(((SQLJoinTableSource) source).getRight(), owner, labels, paths);
            return;
        }
        // A null owner (a bare *) accepts every source. For t.*, the owner must equal the alias or
        // the table name.
        if (source == null || owner != null && !owner.equals(upper(SqlHelper.normalizeName(source.getAlias())))
                && !owner.equals(upper(SqlHelper.getTableName(source)))) {
            return;
        }
        // A WITH query named like the source replaces the physical table and is expanded through
        // its select list.
        QueryObj with = aliases.get(upper(SqlHelper.getTableName(source)));
        SQLSelectQueryBlock block = firstBlock(with != null ? with.getExpr() : source);
        if (block != null) {
            for (SQLSelectItem item : block.getSelectList()) {
                // A * inside the derived or WITH query is expanded against that block's own FROM,
                // with its own owner.
                if (isAllColumns(item.getExpr())) {
                    expandAllColumns(block.getFrom(), SqlHelper.getOwner(item.getExpr()), labels, paths);
                } else {
                    labels.add(labelOf(item));
                    // The path may be null for a computed item; a null is still added, so labels
                    // and paths stay the same length.
                    paths.add(resolveExpr(item.getExpr()));
                }
            }
        } else if (source instanceof SQLExprTableSource) {
            String table = upper(SqlHelper.getTableName(source));
            // An unknown table adds nothing.
            List<String> columns = ruleProvider.getTableColumns(table);
            if (columns != null) {
                for (String column : columns) {
                    labels.add(column);
                    paths.add(table + "." + upper(column));
                }
            }
        }
    }

    /**
     * The label of a select item: its alias, its column name, else its text.
     */
    public String labelOf(SQLSelectItem item) {
        if (item.getAlias2() != null) {
            return SqlHelper.normalizeName(item.getAlias2());
        }
        // An item that is no column is labelled by its SQL text in this dialect.
        String name = SqlHelper.getName(item.getExpr());
        return name != null ? name : SQLUtils.toSQLString(item.getExpr(), dbType);
    }

    private String resolveIn(SQLTableSource source, String owner, String name) {
        if (source instanceof SQLJoinTableSource) {
            String left = resolveIn(((SQLJoinTableSource) source).getLeft(), owner, name);
            String right = resolveIn(((SQLJoinTableSource) source).getRight(), owner, name);
            // If only one side holds the name, that side is used; if neither does, the result is
            // null.
            if (left == null || right == null) {
                return left != null ? left : right;
            }
            // a bare name both sides could hold: the side that has it configured or listed
            return holds(left) || !holds(right) ? left : right;
        }
        String alias = upper(SqlHelper.normalizeName(source.getAlias()));
        String table = upper(SqlHelper.getTableName(source));
        // A qualified name whose owner is neither this alias nor this table is not in this source.
        if (owner != null && !owner.equals(alias) && !owner.equals(table)) {
            return null;
        }
        // WITH names are checked before physical tables, so a WITH query shadows a table of the
        // same name.
        QueryObj with = table == null ? null : aliases.get(table);
        if (with != null) {
            return resolveSelectItem(firstBlock(with.getExpr()), name);
        }
        if (source instanceof SQLExprTableSource) {
            // A physical table claims any name without checking its columns. For FROM a JOIN b
            // with a bare X, both sides give "A.X" and "B.X", and holds() decides.
            return table + "." + name;
        }
        // A derived table or union is searched by the labels of its first block.
        return resolveSelectItem(firstBlock(source), name);
    }

    private String resolveSelectItem(SQLSelectQueryBlock block, String name) {
        if (block == null) {
            return null;
        }
        for (SQLSelectItem item : block.getSelectList()) {
            if (isAllColumns(item.getExpr())) {
                // A * or t.* item resolves the name through the block's FROM; for t.*, only the
                // owner t is searched.
                String path = resolveIn(block.getFrom(), upper(SqlHelper.getOwner(item.getExpr())), name);
                if (path != null) {
                    return path;
                }
            } else if (name.equals(upper(labelOf(item)))) {
                return resolveExpr(item.getExpr());
            }
        }
        return null;
    }

    private boolean holds(String path) {
        // A configured rule counts first. Otherwise the name is checked case-insensitively against
        // the table's listed columns.
        if (ruleProvider.getColumnConfig(path) != null) {
            return true;
        }
        int dot = path.lastIndexOf('.');
        // The path is split at its last dot: "A.X" looks up the columns of table "A" and looks for
        // "X".
        List<String> columns = ruleProvider.getTableColumns(path.substring(0, dot));
        if (columns != null) {
            for (String column : columns) {
                if (column.equalsIgnoreCase(path.substring(dot + 1))) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean isAllColumns(SQLExpr expr) {
        return expr instanceof SQLAllColumnExpr
                || expr instanceof SQLPropertyExpr && "*".equals(((SQLPropertyExpr) expr).getName());
    }

    /**
     * A DELETE with a FROM clause resolves against that clause; otherwise it uses its target
     * table.
     */
    private static SQLTableSource fromOf(SQLObject scope) {
        if (scope instanceof SQLSelectQueryBlock) {
            return ((SQLSelectQueryBlock) scope).getFrom();
        }
        if (scope instanceof SQLUpdateStatement) {
            return ((SQLUpdateStatement) scope).getTableSource();
        }
        if (scope instanceof SQLDeleteStatement) {
            SQLTableSource from = ((SQLDeleteStatement) scope).getFrom();
            return from != null ? from : ((SQLDeleteStatement) scope).getTableSource();
        }
        if (scope instanceof SQLInsertStatement) {
            return ((SQLInsertStatement) scope).getTableSource();
        }
        return null;
    }

    /**
     * The first query block of a query, subquery or derived table (the left-most one of a union).
     */
    static SQLSelectQueryBlock firstBlock(SQLObject query) {
        // One wrapper is unwrapped first: a subquery expression, a derived table or a union table
        // source.
        SQLObject current = query;
        if (current instanceof SQLQueryExpr) {
            current = ((SQLQueryExpr) current).getSubQuery();
        } else if (current instanceof SQLSubqueryTableSource) {
            current = ((SQLSubqueryTableSource) current).getSelect();
        } else if (current instanceof SQLUnionQueryTableSource) {
            current = ((SQLUnionQueryTableSource) current).getUnion();
        }
        if (current instanceof SQLSelect) {
            current = ((SQLSelect) current).getQuery();
        }
        // Each union is followed to its left side, so (SELECT a FROM x UNION SELECT b FROM y)
        // gives the block that selects a. A physical table source reaches no block and gives null.
        while (current instanceof SQLUnionQuery) {
            current = ((SQLUnionQuery) current).getLeft();
        }
        return current instanceof SQLSelectQueryBlock ? (SQLSelectQueryBlock) current : null;
    }

    private static String upper(String name) {
        return name == null ? null : name.toUpperCase(Locale.ROOT);
    }
}
