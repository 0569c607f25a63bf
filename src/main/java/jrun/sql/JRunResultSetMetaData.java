/*
 * Copies a driver's result set metadata into memory so it can be read after the result set is
 * gone. getCopy calls each getter named in ATTRIBUTES through reflection for every column and
 * stores the answers in one row per column, indexed by the int constants. The accessors read back
 * through get, which checks the 1-based column number. bool and number then turn a missing value
 * into false or 0, while isNullable turns it into columnNullableUnknown.
 */
package jrun.sql;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import solberel.util.RB;

/**
 * A copy of a result set's metadata that outlives the result set. An attribute the driver cannot
 * give is kept as null; so is an empty table name.
 */
public class JRunResultSetMetaData implements ResultSetMetaData {

    /**
     * Each name must be a ResultSetMetaData method taking one int, and its position must equal the
     * matching constant below; adding an attribute means changing both.
     */
    private static final String[] ATTRIBUTES = {
        "isAutoIncrement", "isCaseSensitive", "isSearchable", "isCurrency", "isNullable", "isSigned",
        "getColumnDisplaySize", "getColumnLabel", "getColumnName", "getSchemaName", "getPrecision",
        "getScale", "getTableName", "getCatalogName", "getColumnType", "getColumnTypeName",
        "isReadOnly", "isWritable", "isDefinitelyWritable", "getColumnClassName" };
    /**
     * Positions into ATTRIBUTES and into each column row, e.g. TABLE = 12 selects "getTableName".
     */
    private static final int AUTO_INCREMENT = 0, CASE_SENSITIVE = 1, SEARCHABLE = 2, CURRENCY = 3,
        NULLABLE = 4, SIGNED = 5, DISPLAY_SIZE = 6, LABEL = 7, NAME = 8, SCHEMA = 9, PRECISION = 10,
        SCALE = 11, TABLE = 12, CATALOG = 13, TYPE = 14, TYPE_NAME = 15, READ_ONLY = 16,
        WRITABLE = 17, DEFINITELY_WRITABLE = 18, CLASS_NAME = 19;

    // one row of attribute values per column
    private Object[][] columns;

    private JRunResultSetMetaData(Object[][] columns) {
        this.columns = columns;
    }

    /**
     * A copy is returned as it is, so copying twice costs nothing. Otherwise the driver is asked
     * for every attribute of every column once, here and not later.
     */
    public static ResultSetMetaData getCopy(ResultSetMetaData meta) throws SQLException {
        if (meta instanceof JRunResultSetMetaData) {
            return meta;
        }
        Object[][] columns = new Object[meta.getColumnCount()][ATTRIBUTES.length];
        for (int c = 0; c < columns.length; c++) {
            for (int a = 0; a < ATTRIBUTES.length; a++) {
                try {
                    // JDBC numbers columns from 1, so row c asks for column c + 1, e.g. row 0
                    // reads column 1. Reflection boxes the primitive results into Boolean or
                    // Integer, which the casts in bool and number rely on.
                    columns[c][a] = ResultSetMetaData.class.getMethod(ATTRIBUTES[a], new Class[] { int.class })
                        .invoke(meta, new Object[] { new Integer(c + 1) });
                } catch (Exception e) {
                    // Any failure lands here: a driver SQLException wrapped by invoke, or a method
                    // the interface lacks. Only that one attribute of that column is lost.
                    columns[c][a] = null;
                }
            }
            if ("".equals(columns[c][TABLE])) {
                columns[c][TABLE] = null;
            }
        }
        return new JRunResultSetMetaData(columns);
    }

    /**
     * Valid columns run from 1 to the column count; with 3 columns, 0 or 4 throws SQLException.
     * The attribute index is not checked because callers pass only the constants.
     */
    private Object get(int column, int attribute) throws SQLException {
        if (column < 1 || column > columns.length) {
            throw new SQLException(RB.getString(JRunResultSetMetaData.class, "JRunResultSet.noSuchColumn", new Integer(column)));
        }
        return columns[column - 1][attribute];
    }

    private boolean bool(int column, int attribute) throws SQLException {
        Object o = get(column, attribute);
        // An attribute the driver could not give reads as false.
        return o != null && ((Boolean) o).booleanValue();
    }

    private int number(int column, int attribute) throws SQLException {
        Object o = get(column, attribute);
        return o == null ? 0 : ((Integer) o).intValue();
    }

    public int getColumnCount() { return columns.length; }
    public boolean isAutoIncrement(int column) throws SQLException { return bool(column, AUTO_INCREMENT); }
    public boolean isCaseSensitive(int column) throws SQLException { return bool(column, CASE_SENSITIVE); }
    public boolean isSearchable(int column) throws SQLException { return bool(column, SEARCHABLE); }
    public boolean isCurrency(int column) throws SQLException { return bool(column, CURRENCY); }
    public int isNullable(int column) throws SQLException {
        Object o = get(column, NULLABLE);
        // Missing is mapped to columnNullableUnknown and not to 0, because 0 is columnNoNulls and
        // would claim the column holds no nulls.
        return o == null ? columnNullableUnknown : ((Integer) o).intValue();
    }
    public boolean isSigned(int column) throws SQLException { return bool(column, SIGNED); }
    public int getColumnDisplaySize(int column) throws SQLException { return number(column, DISPLAY_SIZE); }
    public String getColumnLabel(int column) throws SQLException { return (String) get(column, LABEL); }
    public String getColumnName(int column) throws SQLException { return (String) get(column, NAME); }
    public String getSchemaName(int column) throws SQLException { return (String) get(column, SCHEMA); }
    public int getPrecision(int column) throws SQLException { return number(column, PRECISION); }
    public int getScale(int column) throws SQLException { return number(column, SCALE); }
    public String getTableName(int column) throws SQLException { return (String) get(column, TABLE); }
    public String getCatalogName(int column) throws SQLException { return (String) get(column, CATALOG); }
    public int getColumnType(int column) throws SQLException { return number(column, TYPE); }
    public String getColumnTypeName(int column) throws SQLException { return (String) get(column, TYPE_NAME); }
    public boolean isReadOnly(int column) throws SQLException { return bool(column, READ_ONLY); }
    public boolean isWritable(int column) throws SQLException { return bool(column, WRITABLE); }
    public boolean isDefinitelyWritable(int column) throws SQLException { return bool(column, DEFINITELY_WRITABLE); }
    public String getColumnClassName(int column) throws SQLException { return (String) get(column, CLASS_NAME); }

    /**
     * Wraps nothing, so it can only hand back itself, for an interface this class implements.
     */
    public Object unwrap(Class iface) throws SQLException {
        if (iface.isInstance(this)) {
            return this;
        }
        throw new SQLException(RB.getString(JRunResultSetMetaData.class, "JRunResultSet.notAWrapper", iface.getName()));
    }

    public boolean isWrapperFor(Class iface) {
        return iface.isInstance(this);
    }
}
