package cn.com.brivotia.neteds.sdk.util;

import cn.com.brivotia.neteds.sdk.druid.DbType;
import cn.com.brivotia.neteds.sdk.druid.sql.ast.SQLExpr;
import cn.com.brivotia.neteds.sdk.druid.sql.ast.expr.SQLAllColumnExpr;
import cn.com.brivotia.neteds.sdk.druid.sql.ast.expr.SQLCharExpr;
import cn.com.brivotia.neteds.sdk.druid.sql.ast.expr.SQLIdentifierExpr;
import cn.com.brivotia.neteds.sdk.druid.sql.ast.expr.SQLNumericLiteralExpr;
import cn.com.brivotia.neteds.sdk.druid.sql.ast.expr.SQLPropertyExpr;
import cn.com.brivotia.neteds.sdk.druid.sql.ast.expr.SQLVariantRefExpr;
import cn.com.brivotia.neteds.sdk.druid.sql.ast.statement.SQLExprTableSource;
import cn.com.brivotia.neteds.sdk.druid.sql.ast.statement.SQLTableSource;
import cn.com.brivotia.neteds.sdk.druid.sql.parser.SQLParserUtils;
import cn.com.brivotia.neteds.sdk.druid.sql.parser.SQLStatementParser;

/**
 * Names and values of Druid SQL nodes as the SQL parsers read them.
 */
public final class SqlHelper {

    private SqlHelper() {
    }

    public static SQLStatementParser createParser(DbType dbType, String sql) {
        // The parser factory takes the SQL first and the dialect second, the reverse of this
        // method.
        return SQLParserUtils.createSQLStatementParser(sql, dbType);
    }

    /**
     * Drops the quotes of a quoted identifier: "a", `a` and [a] give a.
     */
    public static String normalizeName(String name) {
        // A single character is returned as is, a bare pair such as two double quotes gives the
        // empty string, and null stays null.
        if (name == null || name.length() < 2) {
            return name;
        }
        char first = name.charAt(0);
        char last = name.charAt(name.length() - 1);
        // Only one matching outer pair is removed; mismatched ends such as "a` stay unchanged.
        if ((first == '"' && last == '"') || (first == '`' && last == '`') || (first == '[' && last == ']')) {
            return name.substring(1, name.length() - 1);
        }
        return name;
    }

    /**
     * The column name of a column reference ("*" for all columns), null for anything else.
     */
    public static String getColumnName(SQLExpr expr) {
        if (expr instanceof SQLAllColumnExpr) {
            return "*";
        }
        return getName(expr);
    }

    /**
     * The unqualified name of an identifier or a qualified name, null for anything else.
     */
    public static String getName(SQLExpr expr) {
        if (expr instanceof SQLIdentifierExpr) {
            return normalizeName(((SQLIdentifierExpr) expr).getName());
        }
        if (expr instanceof SQLPropertyExpr) {
            // For t.c this gives c; the qualifier comes from getOwner.
            return normalizeName(((SQLPropertyExpr) expr).getName());
        }
        return null;
    }

    /**
     * The qualifier of a qualified name (t of t.c, t of t.*), null when there is none.
     */
    public static String getOwner(SQLExpr expr) {
        if (expr instanceof SQLPropertyExpr) {
            return normalizeName(((SQLPropertyExpr) expr).getOwnerName());
        }
        if (expr instanceof SQLAllColumnExpr && ((SQLAllColumnExpr) expr).getOwner() != null) {
            // The owner expression is turned to text and then unquoted, so a quoted t in t.* gives
            // t.
            return normalizeName(((SQLAllColumnExpr) expr).getOwner().toString());
        }
        return null;
    }

    /**
     * The unqualified table name of a table, null for derived tables and joins.
     */
    public static String getTableName(SQLTableSource tableSource) {
        if (tableSource instanceof SQLExprTableSource) {
            return normalizeName(((SQLExprTableSource) tableSource).getTableName());
        }
        return null;
    }

    /**
     * A value a column rule can encrypt: a placeholder, a text or a numeric literal.
     */
    public static boolean isEncryptableValue(SQLExpr expr) {
        // Column references and any other expression give false, so only these literal and
        // placeholder forms go through encryption.
        return expr instanceof SQLVariantRefExpr || expr instanceof SQLCharExpr
                || expr instanceof SQLNumericLiteralExpr;
    }
}
