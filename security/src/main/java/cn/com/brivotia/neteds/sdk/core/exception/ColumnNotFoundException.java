package cn.com.brivotia.neteds.sdk.core.exception;

/**
 * A column that a rule needs (e.g. the identifier column or its value) is not found in the SQL.
 */
public class ColumnNotFoundException extends ColumnConfigException {

    private static final long serialVersionUID = 1L;

    /**
     * As a ColumnConfigException it is unchecked and needs no throws clause.
     */
    public ColumnNotFoundException(String message) {
        super(message);
    }

    public ColumnNotFoundException(String message, Throwable cause) {
        super(message, cause);
    }
}
