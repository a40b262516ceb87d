package cn.com.brivotia.neteds.sdk.parser.v4.ast;

import cn.com.brivotia.neteds.sdk.druid.sql.ast.statement.SQLInsertStatement;
import lombok.Getter;
import lombok.Setter;

import java.util.ArrayList;
import java.util.List;

/**
 * An INSERT ... VALUES statement: its table under "from", its columns, and its rows of values.
 * Each row becomes one condition "columns = values" with this object on the left.
 */
public class InsertObj extends QueryObj {

    @Getter
    @Setter
    private List<ColumnObj> columns = new ArrayList<>();

    /**
     * Filled by setValue in walk order. Each inner list is one VALUES row.
     */
    private final List<List<ValueObj>> rows = new ArrayList<>();

    /**
     * Built on the first read only, so values set after that call do not appear in it.
     */
    private List<ConditionObj> valueConditions;

    public InsertObj(SQLInsertStatement statement) {
        super(statement);
    }

    public void addColumn(ColumnObj column) {
        columns.add(column);
    }

    /**
     * Value index 0 starts a new row.
     */
    public void setValue(ValueObj value, int index) {
        // The rows.isEmpty() test covers a first value given at a nonzero index, which would
        // otherwise fail on rows.get(-1).
        if (index == 0 || rows.isEmpty()) {
            rows.add(new ArrayList<>());
        }
        rows.get(rows.size() - 1).add(value);
    }

    public List<ConditionObj> getValueConditions() {
        if (valueConditions == null) {
            valueConditions = new ArrayList<>();
            for (List<ValueObj> row : rows) {
                // Every row condition shares this InsertObj as its left side. Its right side is
                // the row list itself, not a copy.
                valueConditions.add(new ConditionObj(this, new ValueListObj(row), "="));
            }
        }
        return valueConditions;
    }
}
