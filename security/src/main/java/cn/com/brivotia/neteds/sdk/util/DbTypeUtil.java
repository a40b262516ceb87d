/*
 * Maps a JDBC driver class name to a DbType by lowercasing it and testing known package prefixes
 * in a fixed order, where the first match wins and null or an unmatched name yields DbType.other.
 */
package cn.com.brivotia.neteds.sdk.util;

import cn.com.brivotia.neteds.sdk.druid.DbType;

import java.util.Locale;

/**
 * The SQL dialect of a target database, from its JDBC driver class name.
 */
public final class DbTypeUtil {

    private DbTypeUtil() {
    }

    /**
     * @return the dialect, DbType.other when the driver is unknown or not given
     */
    public static DbType getDbTypeByDriverClass(String driverClass) {
        if (driverClass == null) {
            return DbType.other;
        }
        // Locale.ROOT keeps the lowercasing independent of the default locale, so prefix tests are
        // case-insensitive everywhere: "COM.MySQL.cj.jdbc.Driver" still gives mysql.
        String name = driverClass.toLowerCase(Locale.ROOT);
        if (name.startsWith("org.h2.")) {
            return DbType.h2;
        } else if (name.startsWith("com.mysql.")) {
            return DbType.mysql;
        } else if (name.startsWith("org.mariadb.")) {
            return DbType.mariadb;
        } else if (name.startsWith("org.postgresql.")) {
            return DbType.postgresql;
        } else if (name.startsWith("oracle.")) {
            return DbType.oracle;
        } else if (name.startsWith("dm.jdbc.")) {
            return DbType.dm;
        } else if (name.startsWith("com.kingbase")) {
            // The prefix has no trailing dot, so any package starting with com.kingbase, such as
            // com.kingbase8, maps to kingbase.
            return DbType.kingbase;
        } else if (name.startsWith("com.microsoft.sqlserver.")) {
            return DbType.sqlserver;
        } else if (name.startsWith("com.oscar.")) {
            return DbType.oscar;
        } else if (name.startsWith("com.highgo.")) {
            return DbType.highgo;
        } else if (name.startsWith("com.ibm.db2.")) {
            return DbType.db2;
        }
        return DbType.other;
    }
}
