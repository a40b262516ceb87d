/*
 * Wraps an ordered list of values and applies a column rule to each encryptable one by its
 * position. A plain column name reaches every value, while a comma-separated list gives each
 * position its own column.
 */
package cn.com.brivotia.neteds.sdk.parser.v4.ast;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of values: the targets of an IN list, or one row of an insert. For an insert row the
 * column is a comma-separated list of paths, one per value position.
 */
public class ValueListObj extends SqlObj implements SqlEncryptable {

    private final List<ValueObj> values;

    public ValueListObj(List<ValueObj> values) {
        this.values = values;
    }

    public int size() {
        return values.size();
    }

    public ValueObj get(int index) {
        return values.get(index);
    }

    @Override
    public List<EncryptableValueObj> getVariantRefs() {
        // Values that are not SqlEncryptable add no placeholders, so this list can be shorter than
        // size().
        List<EncryptableValueObj> refs = new ArrayList<>();
        for (ValueObj value : values) {
            if (value instanceof SqlEncryptable) {
                refs.addAll(((SqlEncryptable) value).getVariantRefs());
            }
        }
        return refs;
    }

    @Override
    public void encrypt(String columnName, String operation) {
        for (int i = 0; i < values.size(); i++) {
            if (values.get(i) instanceof SqlEncryptable) {
                ((SqlEncryptable) values.get(i)).encrypt(columnAt(columnName, i), operation);
            }
        }
    }

    @Override
    public void hmac(String columnName, SqlObj identifier) {
        for (int i = 0; i < values.size(); i++) {
            if (values.get(i) instanceof SqlEncryptable) {
                ((SqlEncryptable) values.get(i)).hmac(columnAt(columnName, i), identifier);
            }
        }
    }

    /**
     * Example: for "T.A,,T.C", index 0 gives T.A, index 1 gives null (empty slot) and index 3
     * gives null (past the end). A name with no comma, as for an IN list, is returned for every
     * index.
     */
    private static String columnAt(String columnName, int index) {
        if (columnName == null || !columnName.contains(",")) {
            return columnName;
        }
        String[] columns = columnName.split(",", -1);
        return index < columns.length && !columns[index].isEmpty() ? columns[index] : null;
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
