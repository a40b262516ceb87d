package cn.com.brivotia.neteds.sdk.parser.rewrite;

import cn.com.brivotia.neteds.sdk.core.bean.BeanFactory;
import cn.com.brivotia.neteds.sdk.core.client.KmsFixture;
import cn.com.brivotia.neteds.sdk.core.model.response.AoeConfig;
import cn.com.brivotia.neteds.sdk.druid.DbType;
import cn.com.brivotia.neteds.sdk.jdbc.CipherContext;
import cn.com.brivotia.neteds.sdk.jdbc.processor.CipherProcessorImpl;
import cn.com.brivotia.neteds.sdk.jdbc.processor.HmacProcessorImpl;
import cn.com.brivotia.neteds.sdk.parser.rule.ColumnRuleProvider;
import org.junit.jupiter.api.Test;

import java.util.Collections;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The legacy rewrite encrypts literals of configured columns (trapdoor for LIKE) and appends
 * the HMAC suffix to literals of HMAC columns; other literals stay.
 */
class SqlRewriteVisitorTest {

    @Test
    void rewritesLiteralsByColumnRule() throws Exception {
        KmsFixture.start("odbc-kms-data.json");
        ColumnRuleProvider rules = BeanFactory.getBean(CipherContext.class).getAoeDataSourceConfigByName("TEST", null);
        CipherProcessorImpl cipher = BeanFactory.getBean(CipherProcessorImpl.class);
        AoeConfig name = rules.getColumnConfig("CUSTOMER.NAME");

        // Both sides are upper-cased, so the check does not depend on how the rewrite cases names.
        String sql = new SqlRewriteVisitor("SELECT c.ID FROM CUSTOMER c WHERE c.NAME = 'Bob' AND c.NOTE = 'Bob' OR c.NAME LIKE '%ob'",
                DbType.h2, rules).getParseResult().getRewrittenSql().toUpperCase();
        assertTrue(sql.contains(("c.NAME = '" + cipher.encrypt(name, "normal_encrypt", "Bob") + "'").toUpperCase()), sql);
        // NOTE has no rule, so the same literal stays as it was.
        assertTrue(sql.contains("C.NOTE = 'BOB'"), sql);
        assertTrue(sql.contains(("LIKE '" + cipher.encrypt(name, "trapdoor_encrypt", "%ob") + "'").toUpperCase()), sql);

        String insert = new SqlRewriteVisitor("INSERT INTO CUSTOMER (ID, PHONE) VALUES (1, '139')", DbType.h2, rules)
                .getParseResult().getRewrittenSql();
        // PHONE is not bound to an identifier, so its suffix is computed with an empty one.
        String suffix = BeanFactory.getBean(HmacProcessorImpl.class).computeHmac(rules.getColumnConfig("CUSTOMER.PHONE"), "139", "");
        assertTrue(insert.contains("(1, '139" + suffix + "')"), insert);
    }

    @Test
    void extendColumnIsAddedOnceToAnInsertOfSeveralRows() {
        AoeConfig name = new AoeConfig();
        name.setTable("CUSTOMER");
        name.setColumn("NAME");
        name.setStorageType("EXTEND");
        name.setExtendColumn("NAME_EXT");
        // This rule is built in code, and the table lister knows no columns.
        ColumnRuleProvider rules = new ColumnRuleProvider("extend", Collections.singletonList(name), table -> null);

        // EXTEND storage adds NAME_EXT once to the column list and one placeholder to each row.
        String insert = new SqlRewriteVisitor("INSERT INTO CUSTOMER (ID, NAME) VALUES (?, ?), (?, ?)", DbType.h2, rules)
                .getParseResult().getRewrittenSql().replaceAll("\\s+", " ");
        assertTrue(insert.contains("(ID, NAME, NAME_EXT) VALUES (?, ?, ?), (?, ?, ?)"), insert);
    }
}
