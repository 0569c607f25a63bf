package jrun.sql;

/**
 * One copied column value of a row, with the table and column it came from and its SQL type.
 */
public class Result {

    private String tableName;
    private String columnName;
    private Object value;
    private int type;

    public Result(String tableName, String columnName, Object value, int type) {
        this.tableName = tableName;
        this.columnName = columnName;
        this.value = value;
        this.type = type;
    }

    public String getTableName() {
        return tableName;
    }

    public String getColumnName() {
        return columnName;
    }

    public Object getValue() {
        return value;
    }

    public int getType() {
        return type;
    }
}
