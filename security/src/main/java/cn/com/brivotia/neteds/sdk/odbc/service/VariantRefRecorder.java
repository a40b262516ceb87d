package cn.com.brivotia.neteds.sdk.odbc.service;

/**
 * The values bound to the placeholders of one statement, by 1-based index.
 */
public class VariantRefRecorder {

    private final Object[] values;

    public VariantRefRecorder(int size) {
        this.values = new Object[size];
    }

    /**
     * Indexes outside the statement's placeholders are not kept.
     */
    public void record(int index, Object value) {
        if (index >= 1 && index <= values.length) {
            values[index - 1] = value;
        }
    }

    /**
     * An unset placeholder and an index out of range both give null here, so the two cannot be
     * told apart.
     */
    public Object get(int index) {
        return index >= 1 && index <= values.length ? values[index - 1] : null;
    }

    public int getSize() {
        return values.length;
    }
}
