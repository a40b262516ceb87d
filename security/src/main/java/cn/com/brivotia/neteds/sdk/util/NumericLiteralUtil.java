package cn.com.brivotia.neteds.sdk.util;

import cn.com.brivotia.neteds.sdk.druid.sql.ast.SQLExpr;
import cn.com.brivotia.neteds.sdk.druid.sql.ast.expr.SQLNumericLiteralExpr;

import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * Numbers in SQL literals and bound parameters, turned to text for encryption and HMAC and back.
 */
public final class NumericLiteralUtil {

    private NumericLiteralUtil() {
    }

    /**
     * A numeric literal node (integer, decimal, number).
     */
    public static boolean isNumeric(SQLExpr expr) {
        return expr instanceof SQLNumericLiteralExpr;
    }

    public static boolean isNumericLiteral(SQLExpr expr) {
        // Same test as isNumeric under the other name.
        return isNumeric(expr);
    }

    /**
     * A bound parameter value that is a number.
     */
    public static boolean isNumber(Object value) {
        return value instanceof Number;
    }

    /**
     * The number written out without exponent: 1E+3 gives 1000, 1.50 stays 1.50.
     */
    public static String toPlainString(Number number) {
        if (number instanceof BigDecimal) {
            return ((BigDecimal) number).toPlainString();
        }
        if (number instanceof Double || number instanceof Float) {
            // Going through toString keeps the short decimal form: 0.1d gives 0.1, not the exact
            // binary value, and 1.0E10 gives 10000000000. NaN and Infinity throw
            // NumberFormatException.
            return new BigDecimal(number.toString()).toPlainString();
        }
        // Integer types and BigInteger never use an exponent in toString.
        return number.toString();
    }

    public static String toNumberString(Object value) {
        // A non-Number value throws ClassCastException, and null throws NullPointerException.
        return toPlainString((Number) value);
    }

    /**
     * The number in one form for equal values: 1.50 and 1.5 both give 1.5.
     */
    public static String formatNumber(Number number) {
        BigDecimal decimal = new BigDecimal(toPlainString(number)).stripTrailingZeros();
        // stripTrailingZeros can give a negative scale, for example 1000 becomes 1E+3 with scale
        // -3; setScale(0) writes it back as 1000.
        return decimal.scale() < 0 ? decimal.setScale(0).toPlainString() : decimal.toPlainString();
    }

    /**
     * Reads text back into the given Number class.
     */
    public static Number parseNumber(String text, Class<? extends Number> type) {
        // Text that does not fit the type, such as 1.5 for Integer or 300 for Byte, throws
        // NumberFormatException. Any other class, or null, falls through to BigDecimal.
        if (type == Integer.class) {
            return Integer.valueOf(text);
        }
        if (type == Long.class) {
            return Long.valueOf(text);
        }
        if (type == Short.class) {
            return Short.valueOf(text);
        }
        if (type == Byte.class) {
            return Byte.valueOf(text);
        }
        if (type == Double.class) {
            return Double.valueOf(text);
        }
        if (type == Float.class) {
            return Float.valueOf(text);
        }
        if (type == BigInteger.class) {
            return new BigInteger(text);
        }
        return new BigDecimal(text);
    }
}
