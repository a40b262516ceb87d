package cn.com.brivotia.stubs.odbc;

import cn.com.brivotia.neteds.sdk.odbc.service.OdbcHandler;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the native ODBC driver that hosts OdbcHandler: it does the driver's part for one
 * statement at a time over plain JDBC - prepare, bind (recordParam, encrypt, setHmac), execute,
 * and per result column decrypt, hmacVerifyColumn and removeHmac.
 * main runs it against an embedded H2 database, with the column rules of database TEST from the
 * key management server named in the SDK settings (sdk.parser.version picks the parser).
 */
public class OdbcDriverStandIn {

    private final Connection connection;

    public OdbcDriverStandIn(Connection connection) {
        this.connection = connection;
    }

    /**
     * INSERT, UPDATE or DELETE through the handler; returns the update count.
     */
    public int execute(String sql, Object... params) throws SQLException {
        OdbcHandler handler = new OdbcHandler();
        try (PreparedStatement pst = bind(handler, sql, params)) {
            return pst.executeUpdate();
        }
    }

    /**
     * SELECT through the handler; returns the rows as the application sees them.
     */
    public List<List<Object>> query(String sql, Object... params) throws SQLException {
        OdbcHandler handler = new OdbcHandler();
        List<List<Object>> rows = new ArrayList<>();
        try (PreparedStatement pst = bind(handler, sql, params); ResultSet rs = pst.executeQuery()) {
            int count = rs.getMetaData().getColumnCount();
            while (rs.next()) {
                List<Object> row = new ArrayList<>();
                for (int i = 1; i <= count; i++) {
                    String value = handler.decrypt(i, rs.getString(i));
                    handler.hmacVerifyColumn(i, value, rs);
                    row.add(handler.removeHmac(i, value));
                }
                rows.add(row);
            }
        }
        return rows;
    }

    private PreparedStatement bind(OdbcHandler handler, String sql, Object[] params) throws SQLException {
        PreparedStatement pst = connection.prepareStatement(handler.prepare(sql));
        for (int i = 1; i <= params.length; i++) {
            Object value = params[i - 1];
            handler.recordParam(i, value);
            if (value instanceof String) {
                pst.setString(i, handler.encrypt(i, (String) value));
            } else {
                pst.setObject(i, value);
            }
        }
        handler.setHmac(pst);
        return pst;
    }

    /**
     * Reads a table as stored, bypassing the handler.
     */
    public List<List<Object>> raw(String sql) throws SQLException {
        List<List<Object>> rows = new ArrayList<>();
        try (Statement st = connection.createStatement(); ResultSet rs = st.executeQuery(sql)) {
            while (rs.next()) {
                List<Object> row = new ArrayList<>();
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    row.add(rs.getObject(i));
                }
                rows.add(row);
            }
        }
        return rows;
    }

    public static void main(String[] args) throws Exception {
        String url = args.length > 0 ? args[0] : "jdbc:h2:mem:TEST;DB_CLOSE_DELAY=-1";
        try (Connection connection = DriverManager.getConnection(url)) {
            try (Statement st = connection.createStatement()) {
                st.execute("CREATE TABLE IF NOT EXISTS CUSTOMER(ID INT PRIMARY KEY, NAME VARCHAR(1000), PHONE VARCHAR(100), NOTE VARCHAR(100))");
                st.execute("DELETE FROM CUSTOMER");
            }
            OdbcDriverStandIn driver = new OdbcDriverStandIn(connection);
            driver.execute("INSERT INTO CUSTOMER(ID, NAME, PHONE, NOTE) VALUES (?, ?, ?, ?)", 1, "Alice Smith", "13800000001", "first");
            driver.execute("INSERT INTO CUSTOMER(ID, NAME, PHONE, NOTE) VALUES (?, ?, ?, ?)", 2, "Bob Jones", "13800000002", "second");
            System.out.println("stored:       " + driver.raw("SELECT * FROM CUSTOMER ORDER BY ID"));
            System.out.println("select:       " + driver.query("SELECT ID, NAME, PHONE, NOTE FROM CUSTOMER ORDER BY ID"));
            System.out.println("where name:   " + driver.query("SELECT ID, NAME FROM CUSTOMER WHERE NAME = ?", "Bob Jones"));
            System.out.println("like name:    " + driver.query("SELECT ID, NAME FROM CUSTOMER WHERE NAME LIKE ?", "%Smith%"));
            System.out.println("update:       " + driver.execute("UPDATE CUSTOMER SET NOTE = ? WHERE NAME = ?", "changed", "Alice Smith"));
            System.out.println("delete:       " + driver.execute("DELETE FROM CUSTOMER WHERE NAME = ?", "Bob Jones"));
            System.out.println("after:        " + driver.query("SELECT * FROM CUSTOMER"));
        }
    }
}
