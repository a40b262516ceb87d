package cn.com.brivotia.neteds.sdk.odbc.service;

import java.sql.SQLException;

/**
 * What the ODBC driver calls per statement: prepare the SQL, encrypt bound values, decrypt result
 * columns (indexes 1-based).
 */
public interface IHandler {

    String prepare(String sql);

    /**
     * The bytes are decoded and re-encoded with the client charset.
     */
    byte[] prepare(byte[] sql);

    /**
     * When the last statement was not parsed, the value is returned unchanged.
     */
    String encrypt(int columnIndex, String x) throws SQLException;

    String decrypt(int columnIndex, String x) throws SQLException;

    byte[] encryptBytes(int columnIndex, byte[] x);

    byte[] decryptBytes(int columnIndex, byte[] x);
}
