package cn.com.brivotia.neteds.sdk.parser;

import cn.com.brivotia.neteds.sdk.core.bean.BeanFactory;
import cn.com.brivotia.neteds.sdk.core.client.KmsFixture;
import cn.com.brivotia.neteds.sdk.druid.DbType;
import cn.com.brivotia.neteds.sdk.jdbc.CipherContext;
import cn.com.brivotia.neteds.sdk.jdbc.processor.HmacProcessorImpl;
import cn.com.brivotia.neteds.sdk.parser.legacy.LegacySqlParser;
import cn.com.brivotia.neteds.sdk.parser.rule.ColumnRuleProvider;
import cn.com.brivotia.neteds.sdk.parser.v4.V4SqlParser;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Which placeholder and which result column each parser ties to which column rule, and with which
 * encrypt operation (LIKE: trapdoor), through joins, subqueries, unions, IN lists and CASE; and
 * which value a bound HMAC takes as its identifier.
 */
class SqlParserRulesTest {

    private static ColumnRuleProvider rules;

    @BeforeAll
    static void server() throws Exception {
        KmsFixture.start("odbc-kms-data.json");
        // These are the rules of data source "TEST" from the fixture file, shared by every test
        // here.
        rules = BeanFactory.getBean(CipherContext.class).getAoeDataSourceConfigByName("TEST", null);
    }

    private static SqlParser parser(String version) {
        return "v4".equals(version) ? new V4SqlParser() : new LegacySqlParser();
    }

    /**
     * Placeholders are numbered from 1. Each entry reads "TABLE.COLUMN mode".
     */
    private static List<String> refs(VisitResultContainer result) {
        List<String> ret = new ArrayList<>();
        for (int i = 1; i <= result.getVariantRefCount(); i++) {
            ret.add(result.getVariantRefPath(i) + " " + result.getVariantRefEncryptMode(i));
        }
        return ret;
    }

    @ParameterizedTest
    @ValueSource(strings = {"v4", "legacy"})
    void placeholdersTakeTheirColumnRuleAndOperation(String version) {
        SqlParser parser = parser(version);
        // Entries follow the placeholder order in the text. The LIKE value takes trapdoor, and
        // each IN item is bound to PHONE.
        assertEquals(Arrays.asList("CUSTOMER.NAME normal_encrypt", "CUSTOMER.NAME trapdoor_encrypt",
                        "CUSTOMER.PHONE normal_encrypt", "CUSTOMER.PHONE normal_encrypt"),
                refs(parser.parse("UPDATE CUSTOMER SET NAME = ? WHERE NAME LIKE ? AND PHONE IN (?, ?)", DbType.h2, rules)));
        // The aliases o and c resolve to their table names.
        assertEquals(Arrays.asList("ORDERS.CARD normal_encrypt", "CUSTOMER.NAME normal_encrypt"),
                refs(parser.parse("SELECT o.ID FROM ORDERS o JOIN CUSTOMER c ON c.ID = o.CUSTOMER_ID"
                        + " WHERE o.CARD = ? AND c.NAME = ?", DbType.h2, rules)));
        assertEquals(Arrays.asList("CUSTOMER.NAME trapdoor_encrypt"),
                refs(parser.parse("SELECT ID FROM ORDERS WHERE CUSTOMER_ID IN (SELECT ID FROM CUSTOMER WHERE NAME LIKE ?)",
                        DbType.h2, rules)));
        assertEquals(Arrays.asList("CUSTOMER.NAME normal_encrypt", "ORDERS.CARD normal_encrypt"),
                refs(parser.parse("SELECT ID FROM CUSTOMER WHERE NAME = ? UNION SELECT ID FROM ORDERS WHERE CARD = ?",
                        DbType.h2, rules)));
        assertEquals(Arrays.asList("CUSTOMER.NAME normal_encrypt"),
                refs(parser.parse("SELECT CASE WHEN NAME = ? THEN 1 ELSE 0 END FROM CUSTOMER", DbType.h2, rules)));
    }

    @ParameterizedTest
    @ValueSource(strings = {"v4", "legacy"})
    void boundHmacTakesTheValueOfItsIdentifierColumn(String version) {
        // "300" is the identifier because ORDERS.CODE is bound to ID. The IDX = 5 condition must
        // not be taken instead.
        String suffix = BeanFactory.getBean(HmacProcessorImpl.class).computeHmac(rules.getColumnConfig("ORDERS.CODE"), "L-1", "300");
        // With no placeholders, the prepared SQL carries the rewritten literal itself.
        String sql = parser(version).parse("UPDATE ORDERS SET CODE = 'L-1' WHERE IDX = 5 AND ID = 300", DbType.h2, rules).getPreparedSql();
        assertTrue(sql.contains("'L-1" + suffix + "'"), sql);
    }

    @ParameterizedTest
    @ValueSource(strings = {"v4", "legacy"})
    void resultColumnsTakeTheirColumnRule(String version) {
        VisitResultContainer result = parser(version).parse("SELECT c.NAME, o.CARD AS C, o.AMOUNT FROM CUSTOMER c"
                + " JOIN ORDERS o ON c.ID = o.CUSTOMER_ID", DbType.h2, rules);
        // Paths use table names, not aliases. AMOUNT has no rule but still gets a path.
        assertEquals(Arrays.asList("CUSTOMER.NAME", "ORDERS.CARD", "ORDERS.AMOUNT"), result.getSelectColumnPathList());
        // The alias was written C and is looked up as "c".
        assertEquals("ORDERS.CARD", result.getSelectColumnPath("c"));
        // The star is expanded through the derived table to CUSTOMER's columns, in table order.
        assertEquals(Arrays.asList("ID", "NAME", "PHONE", "NOTE"),
                parser(version).parse("SELECT * FROM (SELECT * FROM CUSTOMER) t", DbType.h2, rules).getSelectLabelList());
    }
}
