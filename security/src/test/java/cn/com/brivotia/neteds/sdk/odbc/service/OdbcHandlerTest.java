package cn.com.brivotia.neteds.sdk.odbc.service;

import cn.com.brivotia.neteds.sdk.core.client.KmsFixture;
import cn.com.brivotia.stubs.odbc.OdbcDriverStandIn;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The handler as the ODBC driver calls it, on H2, with the rules of stubs/odbc-kms-data.json
 * (CUSTOMER.NAME encrypted and searchable, CUSTOMER.PHONE with HMAC suffix "01", ORDERS.CARD encrypted,
 * ORDERS.CODE with HMAC suffix "02" over CODE and the row's ID).
 */
class OdbcHandlerTest {

    @BeforeAll
    static void server() throws Exception {
        KmsFixture.start("odbc-kms-data.json");
        // the parse cache is keyed by data source and SQL only, so it is off while tests switch parsers
        KmsFixture.set("sdk.cache.enabled", "false");
    }

    @ParameterizedTest
    @ValueSource(strings = {"v4", "legacy"})
    void writesReadsAndFindsProtectedColumns(String parser) throws Exception {
        // The fixture is set before the driver runs anything, so every statement of this run goes
        // through the named parser.
        KmsFixture.set("sdk.parser.version", parser);
        // Each parser gets its own in-memory database, named after it, so the tables of one run
        // are absent from the other.
        try (Connection connection = DriverManager.getConnection("jdbc:h2:mem:" + parser)) {
            try (Statement st = connection.createStatement()) {
                st.execute("CREATE TABLE CUSTOMER(ID INT PRIMARY KEY, NAME VARCHAR(1000), PHONE VARCHAR(100), NOTE VARCHAR(100))");
            }
            OdbcDriverStandIn driver = new OdbcDriverStandIn(connection);
            driver.execute("INSERT INTO CUSTOMER(ID, NAME, PHONE, NOTE) VALUES (?, ?, ?, ?)", 1, "Alice Smith", "13800000001", "a");
            driver.execute("INSERT INTO CUSTOMER(ID, NAME, PHONE, NOTE) VALUES (?, ?, ?, ?)", 2, "Bob Jones", "13800000002", "b");

            // raw bypasses the handler and shows the stored form.
            List<Object> stored = driver.raw("SELECT NAME, PHONE, NOTE FROM CUSTOMER WHERE ID = 1").get(0);
            assertNotEquals("Alice Smith", stored.get(0));
            // PHONE is stored as its plain value, eight suffix characters, then the flag "01".
            assertTrue(((String) stored.get(1)).matches("13800000001.{8}01"), String.valueOf(stored.get(1)));
            assertEquals("a", stored.get(2));

            assertEquals(Arrays.asList("1", "Alice Smith", "13800000001", "a"),
                    driver.query("SELECT ID, NAME, PHONE, NOTE FROM CUSTOMER WHERE ID = ?", 1).get(0));
            // NAME is stored encrypted, yet equality finds the row because the bound value is
            // encrypted the same way.
            assertEquals(Collections.singletonList(Arrays.asList("2", "13800000002")),
                    driver.query("SELECT ID, PHONE FROM CUSTOMER WHERE NAME = ?", "Bob Jones"));
            // LIKE values go through trapdoor encryption, so a pattern still matches the encrypted
            // column.
            assertEquals(Collections.singletonList(Arrays.asList("1", "Alice Smith")),
                    driver.query("SELECT ID, NAME FROM CUSTOMER WHERE NAME LIKE ?", "%Smith"));
            assertEquals(1, driver.execute("UPDATE CUSTOMER SET NOTE = ? WHERE NAME = ?", "c", "Bob Jones"));
            assertEquals(1, driver.execute("DELETE FROM CUSTOMER WHERE NAME = ? AND PHONE = ?", "Bob Jones", "13800000002"));
            assertEquals(1, driver.raw("SELECT * FROM CUSTOMER").size());

            try (Statement st = connection.createStatement()) {
                // Changing the stored digits directly leaves the suffix of the old value, so
                // reading the row must fail the HMAC check.
                st.execute("UPDATE CUSTOMER SET PHONE = '139' || SUBSTRING(PHONE, 4) WHERE ID = 1");
            }
            assertThrows(SQLException.class, () -> driver.query("SELECT PHONE FROM CUSTOMER WHERE ID = ?", 1));

            // literal values, several rows, unbound and bound HMAC columns
            driver.execute("INSERT INTO CUSTOMER(ID, NAME, PHONE, NOTE) VALUES (3, 'Farah Lin', '13600000003', 'c'), (4, 'Gus Park', '13600000004', 'd')");
            // Literals are rewritten too, in every row of a multi-row insert.
            assertTrue(((String) driver.raw("SELECT PHONE FROM CUSTOMER WHERE ID = 4").get(0).get(0)).matches("13600000004.{8}01"));
            assertEquals(Arrays.asList(Arrays.asList("3", "Farah Lin", "13600000003"), Arrays.asList("4", "Gus Park", "13600000004")),
                    driver.query("SELECT ID, NAME, PHONE FROM CUSTOMER WHERE ID > 2 ORDER BY ID"));
            try (Statement st = connection.createStatement()) {
                st.execute("CREATE TABLE ORDERS(ID INT PRIMARY KEY, CUSTOMER_ID INT, CARD VARCHAR(1000), CODE VARCHAR(100), AMOUNT INT)");
            }
            // CODE is bound to ID, so this suffix depends on 300 as well as on "L-300".
            driver.execute("INSERT INTO ORDERS(ID, CUSTOMER_ID, CARD, CODE, AMOUNT) VALUES (300, 3, '4000123412341234', 'L-300', 5)");
            String twoOrders = "INSERT INTO ORDERS(ID, CUSTOMER_ID, CARD, CODE, AMOUNT) VALUES (301, 4, '4000123412341235', 'L-301', 6), (302, 4, '4000123412341236', 'L-302', 7)";
            if ("legacy".equals(parser)) {
                // the legacy rewrite takes the identifier from the one condition on ID a statement may hold
                assertThrows(RuntimeException.class, () -> driver.execute(twoOrders));
            } else {
                driver.execute(twoOrders);
                List<Object> order = driver.raw("SELECT CARD, CODE FROM ORDERS WHERE ID = 302").get(0);
                assertNotEquals("4000123412341236", order.get(0));
                assertTrue(((String) order.get(1)).matches("L-302.{8}02"), String.valueOf(order.get(1)));
                assertEquals(Arrays.asList("302", "4000123412341236", "L-302"),
                        driver.query("SELECT ID, CARD, CODE FROM ORDERS WHERE ID = 302").get(0));
            }
            // The single-row insert works under both parsers.
            assertTrue(((String) driver.raw("SELECT CODE FROM ORDERS WHERE ID = 300").get(0).get(0)).matches("L-300.{8}02"));
            assertEquals(Arrays.asList("300", "4000123412341234", "L-300"),
                    driver.query("SELECT ID, CARD, CODE FROM ORDERS WHERE ID = 300").get(0));

            // A statement on a table with no rules comes back unchanged and leaves the handler
            // unparsed.
            OdbcHandler handler = new OdbcHandler();
            String plain = "SELECT * FROM AUDIT_LOG WHERE MSG = 'x'";
            assertEquals(plain, handler.prepare(plain));
            assertFalse(handler.isParsed());
            // after a parsed statement, on the same handler
            handler.prepare("SELECT ID FROM CUSTOMER WHERE NAME = ?");
            // Nothing from the previous parsed statement may carry over. The SQL stays as written
            // and placeholder 1 passes its value through.
            assertEquals("SELECT ID FROM AUDIT_LOG WHERE MSG = ?", handler.prepare("SELECT ID FROM AUDIT_LOG WHERE MSG = ?"));
            assertEquals("Bob", handler.encrypt(1, "Bob"));
        }
    }
}
