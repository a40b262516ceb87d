package cn.com.brivotia.neteds.sdk.parser.v4;

import cn.com.brivotia.neteds.sdk.core.model.response.AoeConfig;
import cn.com.brivotia.neteds.sdk.druid.DbType;
import cn.com.brivotia.neteds.sdk.parser.VisitResultContainer;
import cn.com.brivotia.neteds.sdk.parser.rule.ColumnRuleProvider;
import cn.com.brivotia.neteds.sdk.parser.v4.ast.ConditionObj;
import cn.com.brivotia.neteds.sdk.parser.v4.ast.InsertObj;
import cn.com.brivotia.neteds.sdk.parser.v4.visitor.SqlEncryptVisitor;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The V4 parser on the MySQL dialect with rules built in code. It checks which path and operation
 * each placeholder gets, and which path each result column maps to.
 */
class V4SqlParserTest {

    private static final String N = "normal_encrypt";
    private static final String T = "trapdoor_encrypt";

    /**
     * The rules name tables and columns in lower case, but paths come out upper-case. The lister
     * knows only USERS, and is what fills an INSERT without a column list and SELECT *.
     */
    private final ColumnRuleProvider rules = new ColumnRuleProvider("test", Arrays.asList(
            rule("users", "name", "k1", null, null),
            rule("users", "phone", "k2", null, null),
            // HMAC only, bound to the id column of the same row
            rule("users", "card", null, "BIND", "ID")),
            table -> "USERS".equals(table) ? Arrays.asList("ID", "NAME", "PHONE") : null);

    private static AoeConfig rule(String table, String column, String keyId, String bindMode, String identifier) {
        AoeConfig config = new AoeConfig();
        config.setTable(table);
        config.setColumn(column);
        config.setKeyId(keyId);
        // ORIGIN storage means no extend column is added.
        config.setStorageType("ORIGIN");
        config.setBindMode(bindMode);
        config.setIdentifierColumn(identifier);
        return config;
    }

    private VisitResultContainer parse(String sql) {
        return new V4SqlParser().parse(sql, DbType.mysql, rules);
    }

    /**
     * placeholder i is bound to column paths[i] with operation modes[i]
     */
    private static void assertBinds(VisitResultContainer result, List<String> paths, List<String> modes) {
        List<String> actualPaths = new ArrayList<>();
        List<String> actualModes = new ArrayList<>();
        for (int i = 1; i <= result.getVariantRefCount(); i++) {
            actualPaths.add(result.getVariantRefPath(i));
            actualModes.add(result.getVariantRefEncryptMode(i));
        }
        assertEquals(paths, actualPaths);
        assertEquals(modes, actualModes);
    }

    @Test
    void statementsBindPlaceholdersAndResultColumnsToTheirRules() {
        VisitResultContainer insert = parse("INSERT INTO users (id, name, phone) VALUES (?, ?, ?)");
        // Every placeholder gets an entry, even ID, which has no rule.
        assertBinds(insert, Arrays.asList("USERS.ID", "USERS.NAME", "USERS.PHONE"), Arrays.asList(N, N, N));

        VisitResultContainer select = parse("SELECT u.name, phone AS p FROM users u WHERE u.name = ? AND phone LIKE ?");
        assertBinds(select, Arrays.asList("USERS.NAME", "USERS.PHONE"), Arrays.asList(N, T));
        assertEquals(Arrays.asList("USERS.NAME", "USERS.PHONE"), select.getSelectColumnPathList());
        // Labels keep the case and alias as written, while paths use the column.
        assertEquals(Arrays.asList("name", "p"), select.getSelectLabelList());

        assertBinds(parse("UPDATE users SET phone = ? WHERE name = ?"),
                Arrays.asList("USERS.PHONE", "USERS.NAME"), Arrays.asList(N, N));
        // A placeholder on the left of the comparison is bound as well.
        assertBinds(parse("DELETE FROM users WHERE ? = name"), Arrays.asList("USERS.NAME"), Arrays.asList(N));
    }

    @Test
    void insertsBindRowByRowAndTakeMissingColumnsFromTheTable() {
        assertBinds(parse("INSERT INTO users (id, name) VALUES (?, ?), (?, ?)"),
                Arrays.asList("USERS.ID", "USERS.NAME", "USERS.ID", "USERS.NAME"), Arrays.asList(N, N, N, N));
        // There is no column list, so columns come from the lister. The literal '7' takes ID,
        // leaving NAME and PHONE for the placeholders.
        assertBinds(parse("INSERT INTO users VALUES ('7', ?, ?)"),
                Arrays.asList("USERS.NAME", "USERS.PHONE"), Arrays.asList(N, N));

        // the visitor's entries, one per placeholder, follow the same order
        SqlParseResult rows = new SqlEncryptVisitor("INSERT INTO users (id, name) VALUES (?, ?), (?, ?)", DbType.mysql, rules) {
        }.getResult();
        // Each row has one condition object for all its values, so both placeholders of a row
        // point to the same entry.
        List<ConditionObj> row = ((InsertObj) rows.getRootStatement()).getValueConditions();
        assertEquals(Arrays.asList(row.get(0), row.get(0), row.get(1), row.get(1)), rows.getEncryptObjects());
    }

    @Test
    void joinsSubqueriesUnionsInListsAndCaseReachTheirColumns() {
        // The unqualified name is bound to USERS.NAME, and ORDERS.AMOUNT gets a path though ORDERS
        // has no rules.
        VisitResultContainer join = parse("SELECT o.amount, u.name FROM orders o JOIN users u ON o.uid = u.id WHERE name = ?");
        assertBinds(join, Arrays.asList("USERS.NAME"), Arrays.asList(N));
        assertEquals(Arrays.asList("ORDERS.AMOUNT", "USERS.NAME"), join.getSelectColumnPathList());

        // The alias n of the derived table is traced back to USERS.NAME. The inner placeholder
        // comes first because it is first in the text.
        VisitResultContainer derived = parse("SELECT d.n FROM (SELECT name AS n FROM users WHERE phone = ?) d WHERE d.n = ?");
        assertBinds(derived, Arrays.asList("USERS.PHONE", "USERS.NAME"), Arrays.asList(N, N));
        assertEquals(Arrays.asList("USERS.NAME"), derived.getSelectColumnPathList());

        // Comparisons other than equality bind too, and so does a column of a table without rules.
        assertBinds(parse("SELECT id FROM orders WHERE uid IN (SELECT id FROM users WHERE name = ?) AND total > ?"),
                Arrays.asList("USERS.NAME", "ORDERS.TOTAL"), Arrays.asList(N, N));
        assertBinds(parse("SELECT id FROM orders WHERE 1 = (SELECT COUNT(*) FROM users WHERE name = ?)"),
                Arrays.asList("USERS.NAME"), Arrays.asList(N));

        VisitResultContainer union = parse("SELECT name FROM users WHERE phone = ? UNION SELECT name FROM users WHERE name LIKE ?");
        assertBinds(union, Arrays.asList("USERS.PHONE", "USERS.NAME"), Arrays.asList(N, T));
        assertEquals(Arrays.asList("USERS.NAME"), union.getSelectColumnPathList());

        // SELECT * expands in the lister's order: ID, NAME, PHONE.
        VisitResultContainer in = parse("SELECT * FROM users WHERE name IN (?, ?) AND id = ?");
        assertBinds(in, Arrays.asList("USERS.NAME", "USERS.NAME", "USERS.ID"), Arrays.asList(N, N, N));
        assertEquals(Arrays.asList("USERS.ID", "USERS.NAME", "USERS.PHONE"), in.getSelectColumnPathList());

        VisitResultContainer caseExpr = parse("SELECT CASE WHEN phone = ? THEN name ELSE 'x' END AS c FROM users");
        assertBinds(caseExpr, Arrays.asList("USERS.PHONE"), Arrays.asList(N));
        // The result column of a CASE maps to the column in its THEN branch, and the 'x' literal
        // is passed over.
        assertEquals("USERS.NAME", caseExpr.getSelectColumnPath("c"));

        // The CTE name w is traced to users, both for its placeholder and for the outer column.
        VisitResultContainer with = parse("WITH w AS (SELECT name FROM users WHERE phone = ?) SELECT name FROM w WHERE name = ?");
        assertBinds(with, Arrays.asList("USERS.PHONE", "USERS.NAME"), Arrays.asList(N, N));
        assertEquals(Arrays.asList("USERS.NAME"), with.getSelectColumnPathList());
    }

    @Test
    void unconfiguredTablePassesThroughAndBoundHmacNeedsItsIdentifier() {
        VisitResultContainer other = parse("SELECT a FROM other WHERE b = 'lit' AND c = ?");
        // A literal on a column without a rule is left in place.
        assertTrue(other.getPreparedSql().contains("b = 'lit'"));
        // Columns of unknown tables still get paths, but those paths resolve to no rule.
        assertNull(rules.getColumnConfig(other.getVariantRefPath(1)));
        assertNull(rules.getColumnConfig(other.getSelectColumnPath(1)));

        // card is bound to ID, and the WHERE id = ? supplies that identifier.
        assertBinds(parse("UPDATE users SET card = ? WHERE id = ?"),
                Arrays.asList("USERS.CARD", "USERS.ID"), Arrays.asList(N, N));
        // With no condition on ID, the bound HMAC has no identifier and the parse throws.
        assertThrows(RuntimeException.class, () -> parse("UPDATE users SET card = ? WHERE name = ?"));
    }
}
