/*
 * Sits between an ODBC-style caller and the database, rewriting SQL and transforming values for
 * columns that a data-source configuration marks as protected. prepare filters each statement by
 * its type and by configured table names or keywords, then parses matching ones, through a cache,
 * into a VisitResultContainer that maps parameter indexes and result columns to column paths.
 * Later calls rely on that container: encrypt and HMAC methods act on bound parameters, while
 * decrypt, verify and suffix removal act on fetched result columns. Per-statement state lives in
 * two fields that each prepare replaces, so calls must run in order: prepare, recordParam for
 * every parameter, setHmac, then execution and result handling.
 */
package cn.com.brivotia.neteds.sdk.odbc.service;

import cn.com.brivotia.neteds.sdk.constant.ConfigConstants;
import cn.com.brivotia.neteds.sdk.util.DbTypeUtil;
import cn.com.brivotia.neteds.sdk.util.NumericLiteralUtil;
import cn.com.brivotia.neteds.sdk.core.config.ClientConfiguration;
import cn.com.brivotia.neteds.sdk.core.bean.BeanFactory;
import cn.com.brivotia.neteds.sdk.core.model.response.AoeConfig;
import cn.com.brivotia.neteds.sdk.druid.DbType;
import cn.com.brivotia.neteds.sdk.druid.sql.SQLUtils;
import cn.com.brivotia.neteds.sdk.flogger.FLogger;
import cn.com.brivotia.neteds.sdk.flogger.utils.LoggerContext;
import cn.com.brivotia.neteds.sdk.flogger.utils.StringUtil;
import cn.com.brivotia.neteds.sdk.jdbc.CipherContext;
import cn.com.brivotia.neteds.sdk.jdbc.processor.CipherProcessor;
import cn.com.brivotia.neteds.sdk.jdbc.processor.CipherProcessorImpl;
import cn.com.brivotia.neteds.sdk.jdbc.processor.HmacProcessor;
import cn.com.brivotia.neteds.sdk.jdbc.processor.HmacProcessorImpl;
import cn.com.brivotia.neteds.sdk.odbc.cache.OdbcParseCache;
import cn.com.brivotia.neteds.sdk.parser.rule.ColumnRuleProvider;
import cn.com.brivotia.neteds.sdk.parser.SqlParser;
import cn.com.brivotia.neteds.sdk.parser.VisitResultContainer;
import cn.com.brivotia.neteds.sdk.parser.legacy.LegacySqlParser;
import cn.com.brivotia.neteds.sdk.parser.v4.V4SqlParser;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OdbcHandler implements IHandler {

    private static final FLogger log = FLogger.getInstance();
    /**
     * Processor beans are fetched once per handler; cipherProcessor also supplies the client
     * charset and the parse-cache flag.
     */
    private final CipherProcessor cipherProcessor = BeanFactory.getBean(CipherProcessorImpl.class);
    protected final HmacProcessor hmacProcessor = BeanFactory.getBean(HmacProcessorImpl.class);
    /**
     * Values bound to the current statement's placeholders, sized from the parse result; null
     * after a skipped statement, which turns recordParam and setHmac into no-ops.
     */
    private VariantRefRecorder variantRefRecorder;
    private final DbType dbType;
    /**
     * Column, table and keyword rules for the target data source, resolved once in the
     * constructor; every filter and config lookup reads from it.
     */
    private final ColumnRuleProvider dataSourceAoeConfig;
    /**
     * Parse result of the last prepared statement; null means the statement was skipped, and most
     * value methods then return their input unchanged.
     */
    private VisitResultContainer visitResultContainer;
    /**
     * Set by the parser-version setting: "v4" in any case selects V4SqlParser, any other value,
     * null included, selects the legacy parser.
     */
    private final SqlParser sqlParser;

    /**
     * Static and shared by all instances; read on each call for the parser version and the
     * number-conversion flag.
     */
    private static final ClientConfiguration clientConfiguration = BeanFactory.getBean(ClientConfiguration.class);

    /**
     * Takes every setting from client configuration.
     */
    public OdbcHandler() {
        this(null, null, null);
    }

    /**
     * Each missing argument falls back to client configuration: a blank dbName to the target
     * database name, a null dbType to the type derived from the driver class, and a null dbInfo to
     * the configured value only when one exists. The name is uppercased before the data-source
     * config lookup.
     */
    public OdbcHandler(DbType dbType, String dbName, String dbInfo) {
        if (StringUtil.isBlank(dbName)) {
            dbName = clientConfiguration.getTargetDatabaseName();
        }
        if (dbType == null) {
            dbType = DbTypeUtil.getDbTypeByDriverClass(clientConfiguration.getTargetDriverClass());
        }
        if (dbInfo == null) {
            //从客户端配置中获取
            if (clientConfiguration.hasDbInfo()) {
                dbInfo = clientConfiguration.getDbInfo();
            }
        }

        this.dbType = dbType;
        this.dataSourceAoeConfig = BeanFactory.getBean(CipherContext.class)
                .getAoeDataSourceConfigByName(dbName.toUpperCase(Locale.getDefault()), dbInfo);
        if ("v4".equalsIgnoreCase(clientConfiguration.getParserVersion())) {
            this.sqlParser = new V4SqlParser();
        } else {
            this.sqlParser = new LegacySqlParser();
        }
        // This assigns a static field, so every construction resets SQLUtils formatting for the
        // whole process, not just for this handler.
        SQLUtils.DEFAULT_FORMAT_OPTION = new SQLUtils.FormatOption(false, false);
    }

    /**
     * Same steps as the three-argument form, but url is also passed to the config lookup and
     * dbInfo is not filled from client configuration; the configuration bean is held in a local
     * variable that hides the static one.
     */
    public OdbcHandler(DbType dbType, String dbName, String dbInfo, String url) {
        final ClientConfiguration clientConfiguration = BeanFactory.getBean(ClientConfiguration.class);
        if (StringUtil.isBlank(dbName)) {
            dbName = clientConfiguration.getTargetDatabaseName();
        }
        if (dbType == null) {
            dbType = DbTypeUtil.getDbTypeByDriverClass(clientConfiguration.getTargetDriverClass());
        }
        this.dbType = dbType;
        this.dataSourceAoeConfig = BeanFactory.getBean(CipherContext.class)
                .getAoeDataSourceConfigByName(dbName.toUpperCase(), dbInfo, url);
        if ("v4".equalsIgnoreCase(clientConfiguration.getParserVersion())) {
            this.sqlParser = new V4SqlParser();
        } else {
            this.sqlParser = new LegacySqlParser();
        }
        SQLUtils.DEFAULT_FORMAT_OPTION = new SQLUtils.FormatOption(false, false);
    }

    @Override
    public String prepare(String sql)  {
        // Statements that are not parsed clear visitResultContainer and variantRefRecorder, so no
        // results of the last parsed statement apply to them.
        if (isSqlNeedParse(sql)) {
            log.debug("neteds sdk origin sql: ", sql);
            try {
                // parseSql may return a container from OdbcParseCache. If it throws, both fields
                // keep what the previous statement left, and the cause is rethrown unchecked.
                visitResultContainer = parseSql(sql);
                log.debug("neteds sdk prepared sql: [", visitResultContainer.getPreparedSql(), "]");
                // A fresh recorder for each parsed statement, sized by the placeholder count the
                // parser found, so earlier parameters never carry over.
                variantRefRecorder = new VariantRefRecorder(visitResultContainer.getVariantRefCount());
                return visitResultContainer.getPreparedSql();
            } catch (Exception e) {
                log.error("neteds sdk prepare sql error");
                throw new RuntimeException(e);
            }
        } else {
            log.debug("neteds sdk skip sql: ", sql);
            visitResultContainer = null;
            variantRefRecorder = null;
            return sql;
        }
    }


    @Override
    public byte[] prepare(byte[] sqlBytes)  {
        // Bytes are decoded and the rewritten SQL re-encoded with the same client charset, so the
        // byte form goes through the string prepare.
        String sql = new String(sqlBytes, cipherProcessor.getClientConfig().getCharset());
        log.debug("neteds sdk origin sql: " + sql);
        return this.prepare(sql).getBytes(this.cipherProcessor.getClientConfig().getCharset());
    }

    /**
     * Pre-filter deciding whether parsing is needed. When the type pattern matches, only insert,
     * update, delete, select or a WITH prefix go on; a statement the pattern does not match at all
     * still goes on to the table and keyword checks.
     */
    private boolean isSqlNeedParse(String sql) {
        //第一步：通过正则匹配，筛选出需要进行语法树解析的语句
        Matcher matcher = ConfigConstants.SQL_TYPE_PATTERN.matcher(sql.trim());
        if (matcher.find()) {
            String sqlType = matcher.group(1).toLowerCase(Locale.ROOT);
            boolean knownType = "insert,update,delete,select".contains(sqlType);
            // 支持含有WITH短语的select查询
            if (!knownType && !sqlType.toUpperCase(Locale.ROOT).startsWith("WITH")) {
                return false;
            }
        }

        // Each table name gets a plain substring test first, and only hits pay for the border
        // regex.
        for (Map.Entry<String, AoeConfig> entry : dataSourceAoeConfig.getTableConfigMap().entrySet()) {
            AoeConfig aoeTableConfig = entry.getValue();
            if (sql.toUpperCase().contains(aoeTableConfig.getTable().toUpperCase())) {
                //忽略大小写验证表左右边界， 例如：表 a_users 的会话 select * from will_a_users 不匹配
                if (isTableNameBorderMatch(sql.toUpperCase(), aoeTableConfig.getTable().toUpperCase())) {
                    return true;
                }
            }
        }

        // Extra tables are matched by the same two-step rule as the main table map.
        for (Map.Entry<String, AoeConfig> entry : dataSourceAoeConfig.getExtraTableConfigMap().entrySet()) {
            AoeConfig aoeTableConfig = entry.getValue();
            if (sql.toUpperCase().contains(aoeTableConfig.getTable().toUpperCase())) {
                //忽略大小写验证表左右边界， 例如：表 a_users 的会话 select * from will_a_users 不匹配
                if (isTableNameBorderMatch(sql.toUpperCase(), aoeTableConfig.getTable().toUpperCase())) {
                    return true;
                }
            }
        }

        //第二步：验证SQL中是否包含配置的关键词
        for (String keyword : dataSourceAoeConfig.getKeywordMap().keySet()) {
            if (sql.toUpperCase().contains(keyword.toUpperCase())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Both arguments arrive uppercased, so the lookarounds only exclude A-Z, 0-9 and underscore.
     * For table A_USERS, "FROM S.A_USERS WHERE" matches because a dot and a space are borders,
     * while "FROM A_USERS2" does not because of the trailing digit. The pattern is compiled on
     * every call.
     */
    private boolean isTableNameBorderMatch(String sql, String tableName) {
        Pattern pattern = Pattern.compile("(?<![A-Z0-9_])" + Pattern.quote(tableName) + "(?![A-Z0-9_])");
        Matcher matcher = pattern.matcher(sql);
        if (matcher.find()) {
            return true;
        }
        return false;
    }


    @Override
    public String encrypt(int columnIndex, String x)  throws SQLException {
        if (visitResultContainer == null) {
            return x;
        }
        String fullColumn = visitResultContainer.getVariantRefPath(columnIndex);
        return encryptData("index: [ " + columnIndex + "]", fullColumn,
                visitResultContainer.getVariantRefEncryptMode(columnIndex), x);
    }

    /**
     * For writing to a result-set column: the path comes from the select list rather than from
     * placeholders, and the mode is always normal_encrypt.
     */
    public String encryptForUpdate(int columnIndex, String x) throws SQLException {
        if (visitResultContainer == null) {
            return x;
        }
        String fullColumn = visitResultContainer.getSelectColumnPath(columnIndex);
        return encryptData("index: [ " + columnIndex + "]", fullColumn, "normal_encrypt", x);
    }

    public String encryptForUpdate(String columnLabel, String x)  throws SQLException {
        if (visitResultContainer == null) {
            return x;
        }
        String fullColumn = visitResultContainer.getSelectColumnPath(columnLabel);
        return encryptData("label: [ " + columnLabel + "]", fullColumn, "normal_encrypt", x);
    }

    /**
     * Shared by the string encrypt entry points. A null or empty path, or a path without column
     * config, returns x unchanged; any cipher failure becomes an SQLException carrying the cause.
     */
    public String encryptData(String indexLabel, String fullColumn,
                              String encryptMode, String x) throws SQLException {
        //如果列中存在双引号的话，则需要将其去掉
        if ("v3".equalsIgnoreCase(clientConfiguration.getParserVersion())) {
            //如果是达梦的话，需要将双引号去掉
            if (fullColumn != null && fullColumn.contains("\"")) {
                // Quotes are stripped only when the parser version is v3 and the database type is
                // dm, e.g. "T"."NAME" becomes T.NAME before the uppercase lookup; other
                // combinations keep the quotes in the path.
                if (dbType.equals(DbType.dm)) {
                    fullColumn = fullColumn.replaceAll("\"", "");
                }
            }
        }
        // The path is uppercased inside this lookup, so callers may pass it in any case.
        AoeConfig aoeConfig = getAoeConfigByColumnPath(fullColumn);
        if (aoeConfig == null) {
            log.debug("neteds sdk encryptColumn not encrypt ==>  ", indexLabel, " column:[", fullColumn, "]");
            return x;
        }
        String ret = null;
        try {
            ret = cipherProcessor.encrypt(aoeConfig, encryptMode, x);
        } catch (Exception e) {
            log.debug("neteds sdk encrypt index error: ", indexLabel, " column:[", fullColumn, "] in:[", x, "] out: [", ret, "]");
            log.error("neteds sdk encrypt error ", e);
            throw new SQLException("neteds sdk encrypt error", e);
        }
        log.debug("neteds sdk encrypt ==>  ", indexLabel, " column:[", fullColumn, "] in:[", x, "] out: [", ret, "]");
        return ret;
    }

    @Override
    public String decrypt(int columnIndex, String x)  throws SQLException {
        if (visitResultContainer == null) {
            return x;
        }
        String fullColumn = visitResultContainer.getSelectColumnPath(columnIndex);
        return decryptData("index: [ " + columnIndex + "]", fullColumn ,x);
    }

    public String decrypt(String columnLabel, String x)  throws SQLException {
        if (visitResultContainer == null) {
            return x;
        }
        String fullColumn = visitResultContainer.getSelectColumnPath(columnLabel);
        return decryptData("label: [ " + columnLabel + "]", fullColumn, x);
    }

    /**
     * Same path handling and pass-through rules as encryptData, without a mode; a cipher failure
     * is thrown as SQLException rather than returning the stored text.
     */
    public String decryptData(String indexLabel, String fullColumn,
                              String x) throws SQLException {
        //如果列中存在双引号的话，则需要将其去掉
        if ("v3".equalsIgnoreCase(clientConfiguration.getParserVersion())) {
            //如果是达梦的话，需要将双引号去掉
            if (fullColumn != null && fullColumn.contains("\"")) {
                if (dbType.equals(DbType.dm)) {
                    fullColumn = fullColumn.replaceAll("\"", "");
                }
            }
        }
        AoeConfig aoeConfig = getAoeConfigByColumnPath(fullColumn);
        if (aoeConfig == null) {
            log.debug("neteds sdk not decrypt ==>  ", indexLabel, " column:[", fullColumn, "]");
            return x;
        }
        String ret = null;
        try {
            ret = cipherProcessor.decrypt(aoeConfig, x);
        } catch (Exception e) {
            log.debug("neteds sdk decrypt label error: ", indexLabel, " column:[", fullColumn, "] in:[", x, "] out:[", ret, "]");
            log.error("neteds sdk decrypt error ", e);
            throw new SQLException("neteds sdk decrypt error", e);
        }
        log.debug("neteds sdk decrypt ==>  ", indexLabel, " column:[", fullColumn, "] in:[", x, "] out:[", ret, "]");
        return ret;
    }


    @Override
    public byte[] encryptBytes(int columnIndex, byte[] x) {
        if (visitResultContainer == null) {
            return x;
        }
        String fullColumn = visitResultContainer.getVariantRefPath(columnIndex);
        AoeConfig aoeConfig = getAoeConfigByColumnPath(fullColumn);

        if (aoeConfig == null) {
            return x;
        }
        try {
            byte[] result = cipherProcessor.encrypt(aoeConfig,
                    visitResultContainer.getVariantRefEncryptMode(columnIndex), x);
            if (LoggerContext.getConfigByBoolean("sdk.log.console", false)) {
                log.debug("neteds sdk encryptBytes result hex: ", Arrays.toString(result));
            }

            return result;
        } catch (Exception e) {
            log.error("neteds sdk encrypt error ", e);
            throw new RuntimeException("neteds sdk encrypt error", e);
        }
    }

    @Override
    public byte[] decryptBytes(int columnIndex, byte[] x) {
        if (visitResultContainer == null) {
            return x;
        }
        String fullColumn = visitResultContainer.getSelectColumnPath(columnIndex);
        AoeConfig aoeConfig = getAoeConfigByColumnPath(fullColumn);

        if (aoeConfig == null) {
            return x;
        }
        try {
            byte[] result = cipherProcessor.decrypt(aoeConfig, x);
            if (LoggerContext.getConfigByBoolean("sdk.log.console", false)) {
                log.debug("neteds sdk decryptBytes result hex: " + Arrays.toString(result));
            }

            return result;
        } catch (Exception e) {
            // As in decrypt, a byte decryption failure is thrown, and the still-encrypted input is
            // not returned as if it were the plain value.
            log.error("neteds sdk decryptBytes error ", e);
            throw new RuntimeException("neteds sdk decrypt error", e);
        }
    }

    /**
     * Must run after every parameter has passed through recordParam and before execution, since it
     * overwrites placeholders with HMAC-suffixed values. Indexes run from 1 to the recorder size,
     * matching JDBC parameter numbering.
     */
    public void setHmac(PreparedStatement pst) throws SQLException {
        if (variantRefRecorder == null) {
            return;
        }

        //逐一遍历, 并生成HMAC新值
        int size = variantRefRecorder.getSize();
        for (int index = 1; index <= size; index++) {
            Object value = variantRefRecorder.get(index);
            if (value instanceof String) {
                String hmacValue = hmacColumn(index, (String) value);
                // A value that hmacColumn leaves unchanged is not rebound, so unprotected
                // parameters keep their original binding.
                if (!value.equals(hmacValue)) {
                    pst.setString(index, hmacValue);
                }
            } else if (clientConfiguration.isNumberTypeConversionEnabled() && NumericLiteralUtil.isNumber(value)) {
                //数字转字符串开关开启时, 将数字参数转为String进行hmac运算
                String numberValue = NumericLiteralUtil.toNumberString(value);
                String hmacNumberValue = hmacColumn(index, numberValue);
                if (!hmacNumberValue.equals(numberValue)) {
                    pst.setObject(index, hmacNumberValue);
                }
            }
        }
    }

    /**
     * Returns x with the HMAC appended, e.g. plaintext "abc" and HMAC h give "abch". Columns
     * without config, with extension-field storage or with a keyId come back unchanged. In bind
     * mode the identifier column's recorded value goes into the HMAC, so that column must be bound
     * in the same statement.
     */
    private String hmacColumn(int index, String x) throws SQLException {
        if (visitResultContainer == null) {
            return x;
        }
        String fullColumn = visitResultContainer.getVariantRefPath(index);
        AoeConfig config = this.dataSourceAoeConfig.getColumnConfig(fullColumn);
        if (config == null || "EXTEND".equals(config.getStorageType())
                || "扩展字段存储".equals(config.getStorageTypeName())
                || !StringUtil.isBlank(config.getKeyId())) {
            log.debug("neteds sdk not hmac ==>  index: [", String.valueOf(index), "] column:[", fullColumn, "] in:[", x, "] out: [", x, "]");
            return x;
        }

        StringBuilder plainWithSuffix = new StringBuilder(x);
        //标识列 identifier
        String idColumnValue = "";
        if (("BIND".equals(config.getBindMode()) || ConfigConstants.IDENTIFIER_MODE_BIND.equals(config.getIdentifierMode()))
                && !StringUtil.isBlank(config.getIdentifierColumn())) {
            idColumnValue = getIdValue(config);
        }
        String hmacValue = hmacProcessor.computeHmac(config, x, idColumnValue);
        // A null HMAC fails the write rather than storing the bare value.
        if (hmacValue == null) {
            throw new SQLException("hmac value is null");
        }
        plainWithSuffix.append(hmacValue);

        String ret = plainWithSuffix.toString();
        log.debug("neteds sdk hmac ==>  index: [", String.valueOf(index), "] column:[", fullColumn, "] in:[", x, "] out: [", ret, "]");
        return ret;
    }

    /**
     * 获取绑定列值
     *
     * @param singleColumnConfig
     * @return
     * @throws SQLException
     */
    private String getIdValue(AoeConfig singleColumnConfig) throws SQLException {
        // Joins the table name to the uppercased identifier column as TABLE.COLUMN and looks it up
        // among this statement's placeholders; a missing placeholder or a null recorded value
        // fails the write.
        String identifierColumn = singleColumnConfig.getIdentifierColumn().toUpperCase(Locale.ROOT);
        if (StringUtil.isBlank(identifierColumn)) {
            throw new SQLException("identifier Column Name is null or empty");
        }
        String fullColumn = singleColumnConfig.getTable() + "." + identifierColumn;
        Integer idColumnIndex = visitResultContainer.findIdentifierIndex(fullColumn);

        if (idColumnIndex == null || variantRefRecorder == null || variantRefRecorder.get(idColumnIndex) == null) {
            throw new SQLException("identifier Column value is null or empty");
        }
        // Any recorded type becomes text through String.valueOf, e.g. Integer 42 gives "42".
        return String.valueOf(variantRefRecorder.get(idColumnIndex));
    }

    /**
     * rawResultSet must be the underlying result set, because in bind mode the identifier value is
     * read from it by column index.
     */
    public void hmacVerifyColumn(int columnIndex, Object x, ResultSet rawResultSet) throws SQLException {
        if (visitResultContainer == null) {
            return;
        }
        String fullColumn = visitResultContainer.getSelectColumnPath(columnIndex);
        if (isSkipVerifyHmac(fullColumn)) {
            return;
        }
        // Values other than String or number become null, which passes unless bind mode demands a
        // value.
        String stringValue = toString(x);
        doHmacVerify(stringValue, fullColumn, rawResultSet);

    }

    public void hmacVerifyColumn(String columnLabel, Object x, ResultSet rawResultSet) throws SQLException {
        if (visitResultContainer == null) {
            return;
        }
        String fullColumn = visitResultContainer.getSelectColumnPath(columnLabel);
        if (isSkipVerifyHmac(fullColumn)) {
            return;
        }
        String stringValue = toString(x);
        doHmacVerify(stringValue, fullColumn, rawResultSet);

    }

    public void doHmacVerify(String x, String fullColumn, ResultSet rawResultSet) throws SQLException {
        // Only original-field storage without a keyId is verified; every other column returns
        // quietly.
        AoeConfig columnConfig = this.dataSourceAoeConfig.getColumnConfig(fullColumn);
        if (columnConfig == null
                || !("ORIGIN".equals(columnConfig.getStorageType())
                || "原字段存储".equals(columnConfig.getStorageTypeName()))
                || !StringUtil.isBlank(columnConfig.getKeyId())) {
            return;
        }
        //是否需要计算标识列
        boolean bindIdentifier = ("BIND".equals(columnConfig.getBindMode())
                || ConfigConstants.IDENTIFIER_MODE_BIND.equals(columnConfig.getIdentifierMode()));
        // Without binding a null value has nothing to verify; with binding a null is treated as
        // tampering below.
        if (!bindIdentifier && x == null) {
            return;
        }

        if (fullColumn == null) {
            return;
        }
        if (x == null) {
            //绑定标识列模式下目标字段值为空, 认为数据已被篡改
            if ("BIND".equals(columnConfig.getBindMode()) || ConfigConstants.IDENTIFIER_MODE_BIND.equals(columnConfig.getIdentifierMode())) {
                log.debug("hmac verify failed : 绑定唯一标识模式下目标字段不可能为空, 实际为空, 数据已被篡改！");
                throw new SQLException("hmac verify failed," +
                        "colum:" + fullColumn + ","
                        + "" + "value:" + x);
            }
        } else {
            // A value shorter than the suffix cannot carry an HMAC, so it fails verification
            // before any substring call.
            if (x.length() < ConfigConstants.HMAC_SUFFIX_LENGTH + ConfigConstants.HMAC_SUFFIX_FLAG_LENGTH) {
                throw new SQLException("hmac verify failed," + "colum:" + fullColumn + "," +
                        "value:" + x);
            }
            // The last HMAC_SUFFIX_LENGTH + HMAC_SUFFIX_FLAG_LENGTH characters are the stored
            // suffix and the rest is the plaintext, the reverse of how hmacColumn appended it.
            String hmacSuffix = x.substring(x.length() - (ConfigConstants.HMAC_SUFFIX_LENGTH + ConfigConstants.HMAC_SUFFIX_FLAG_LENGTH));
            String plainValue = x.substring(0, x.length() - (ConfigConstants.HMAC_SUFFIX_LENGTH + ConfigConstants.HMAC_SUFFIX_FLAG_LENGTH));

            String idColumnValue = null;
            if (bindIdentifier) {
                // Here the identifier is looked up among selected columns, not placeholders, so
                // the query must also select the identifier column or findIdentifierColumnIndex
                // throws.
                Integer identifierColumnIndex = findIdentifierColumnIndex(columnConfig);
                log.debug("identifier column index of fullColumn [" + fullColumn + "] : " + identifierColumnIndex);
                idColumnValue = rawResultSet.getString(identifierColumnIndex);
                if (idColumnValue == null) {
                    throw new SQLException("identifier Column value is null, column index : " + identifierColumnIndex);
                }
            }

            if (!hmacProcessor.verifyHmac(columnConfig, plainValue, idColumnValue, hmacSuffix)) {
                throw new SQLException("hmac verify failed, column: " + fullColumn + ", value: " + x);
            } else {
                log.info("hmac verify success, colum:" + fullColumn + "," + "value:" + x);
            }
        }

    }

    /**
     * 返回标识列的索引
     *
     * @param singleColumnConfig
     * @return
     * @throws SQLException
     */
    public Integer findIdentifierColumnIndex(AoeConfig singleColumnConfig) throws SQLException {
        Integer index;
        // The path is built from the configured table and identifier names with no case change,
        // and the index found is used directly as a ResultSet column index.
        String fullColumn = singleColumnConfig.getTable() + "." + singleColumnConfig.getIdentifierColumn();
        index = visitResultContainer.findIndexByColumnPath(fullColumn);
        if (index == null) {
            String error = "can not found identifier column [" + fullColumn + "] in this statement";
            log.error(error);
            throw new SQLException(error);
        }
        return index;
    }

    /**
     * 仅支持String及数字类型, 其他类型返回null
     *
     * @param x
     * @return
     */
    private static String toString(Object x) {
        if (x == null) {
            return null;
        }

        if (x instanceof String) {
            return (String) x;
        }
        if (NumericLiteralUtil.isNumber(x)) {
            return NumericLiteralUtil.toNumberString(x);
        }
        return null;
    }

    /**
     * Ignored for skipped statements; otherwise index is the 1-based placeholder number that
     * setHmac and getIdValue later read back.
     */
    public void recordParam(int index, Object x) {
        if (variantRefRecorder != null) {
            variantRefRecorder.record(index, x);
        }
    }

    /**
     * <pre>
     * 以下三种情况需要跳过HMAC校验
     * #1 columnConfig == null
     * #2 配置了keyId的字段无需HMAC校验
     * #3 EXTEND字段无需HMAC校验
     * </pre>
     *
     * @param fullColumn
     * @return
     */
    public Boolean isSkipVerifyHmac(String fullColumn) {
        // Unlike doHmacVerify, this does not require ORIGIN storage, so columns of other
        // non-extension storage types pass here and are filtered again inside doHmacVerify.
        AoeConfig columnConfig = this.dataSourceAoeConfig.getColumnConfig(fullColumn);
        if (columnConfig == null
                || !StringUtil.isBlank(columnConfig.getKeyId())
                || "EXTEND".equals(columnConfig.getStorageType())
                || "扩展字段存储".equals(columnConfig.getStorageTypeName())) {
            return true;
        }
        return false;
    }

    public Object removeHmac(int columnIndex, Object x) {
        if (visitResultContainer == null) {
            return x;
        }
        String fullColumn = visitResultContainer.getSelectColumnPath(columnIndex);
        return remove(x, fullColumn);
    }

    public Object removeHmac(String columnLabel, Object x) {
        if (visitResultContainer == null) {
            return x;
        }
        String fullColumn = visitResultContainer.getSelectColumnPath(columnLabel);
        return remove(x, fullColumn);
    }

    /**
     * Strips the suffix only when the column has a non-blank hmacSuffixFlag and the value is a
     * String at least as long as the suffix; shorter strings and non-strings come back unchanged.
     */
    private Object remove(Object x, String fullColumn) {
        if (isSkipVerifyHmac(fullColumn)) {
            return x;
        }

        AoeConfig columnConfig = this.dataSourceAoeConfig.getColumnConfig(fullColumn);
        if (columnConfig != null && !StringUtil.isBlank(columnConfig.getHmacSuffixFlag())) {
            if (x instanceof String && ((String) x).length() >= ConfigConstants.HMAC_SUFFIX_LENGTH + ConfigConstants.HMAC_SUFFIX_FLAG_LENGTH) {
                x = ((String) x).substring(0, ((String) x).length() - (ConfigConstants.HMAC_SUFFIX_LENGTH + ConfigConstants.HMAC_SUFFIX_FLAG_LENGTH));
            }
        }
        return x;
    }

    public boolean isParsed() {
        // True exactly when the last prepare parsed its statement, i.e. when the value methods can
        // act.
        return visitResultContainer != null;
    }

    /**
     * Null means unknown, because the statement was not parsed or has no select list, so callers
     * must not read it as zero.
     */
    public Integer getColumnCount() {
        if (visitResultContainer == null) {
            return null;
        }

        List<String> list = visitResultContainer.getSelectColumnPathList();
        if (list == null) {
            return null;
        }
        return list.size();
    }

    /**
     * Collects the 1-based positions of selected columns that have any column config. For paths
     * [T.ID, T.NAME, T.PHONE] with only T.NAME configured, the result is [2]. Paths are looked up
     * as given, without uppercasing.
     */
    public List<Integer> getEncryptedIndex() {
        List<Integer> ret = new ArrayList<>();
        if (visitResultContainer == null) {
            return ret;
        }

        List<String> list = visitResultContainer.getSelectColumnPathList();
        if (list == null) {
            return ret;
        }

        for (int i = 0; i < list.size(); i++) {
            String path = list.get(i);
            AoeConfig config = this.dataSourceAoeConfig.getColumnConfig(path);
            if (config != null) {
                ret.add(i + 1);
            }
        }
        return ret;
    }

    /**
     * Case-insensitive scan that returns the first matching label as a 1-based index; labels [id,
     * Name] with "NAME" give 2.
     */
    public Integer getIndexByLabel(String columnLabel) {
        if (visitResultContainer == null) {
            return null;
        }
        List<String> list = visitResultContainer.getSelectLabelList();
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).equalsIgnoreCase(columnLabel)) {
                return i + 1;
            }
        }
        return null;
    }

    private AoeConfig getAoeConfigByColumnPath(String columnPath) {
        // An unresolved path means the value passes through without encryption or decryption.
        if (StringUtil.isEmpty(columnPath)) {
            return null;
        }
        // Column paths are uppercased before lookup, so the config has to be keyed in uppercase.
        // hmacColumn and doHmacVerify call getColumnConfig without uppercasing.
        return dataSourceAoeConfig.getColumnConfig(columnPath.toUpperCase());
    }

    /**
     * The cache key comes from the data-source config, so identical SQL is cached per config.
     * Lookup happens only when caching is enabled, but every successful parse is stored.
     */
    private VisitResultContainer parseSql(String sql) {
        if (cipherProcessor.getClientConfig().isCacheEnabled()) {
            VisitResultContainer cached = OdbcParseCache.lookup(dataSourceAoeConfig.getCacheKey(), sql);
            if (cached != null) {
                return cached;
            }
        }

        VisitResultContainer parsed;
        try {
            // The parser receives the database type and the column rules, so the same SQL can
            // parse differently under another data source.
            parsed = sqlParser.parse(sql, dbType, dataSourceAoeConfig);
            OdbcParseCache.store(dataSourceAoeConfig.getCacheKey(), sql, parsed);
        } catch (Exception e) {
            log.error("sql parsed error: " + sql, e.getMessage());
            throw new RuntimeException(e);
        }
        return parsed;
    }
}
