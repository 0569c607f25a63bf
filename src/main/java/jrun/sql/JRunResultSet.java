/*
 * Serves JDBC reads from rows already copied into memory, so no driver is touched after
 * construction. Every column getter reads through value, which checks the set is open and the
 * cursor on a row and records wasNull; typed getters then convert the raw object through number,
 * date or cast. Scrolling requires a scroll-insensitive type, and label getters resolve a column
 * through findColumn on each call. close tells the owning statement once, and every row change
 * throws.
 */
package jrun.sql;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.math.BigDecimal;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;

import solberel.util.RB;

/**
 * A read-only result set over rows copied from a driver's result set: each row a list of Result,
 * one per column. A column is found by its label, or by table.label with the table its values came
 * from.
 */
public class JRunResultSet implements ResultSet {

    /**
     * Told through resultClosed when this set closes, and returned by getStatement.
     */
    private JRunStatement statement;
    /**
     * One ArrayList per row, each holding one Result per column; cursor position n reads index n -
     * 1.
     */
    private ArrayList rows;
    /**
     * Supplies the column count and labels that findColumn matches against.
     */
    private ResultSetMetaData meta;
    /**
     * Only TYPE_FORWARD_ONLY or TYPE_SCROLL_INSENSITIVE after construction; scrollable checks it.
     */
    private int type;
    // 0 before the first row, rows.size() + 1 after the last
    private int row = 0;
    private boolean closed = false;
    /**
     * Set by each value call, so wasNull reports the last column read.
     */
    private boolean wasNull = false;
    /**
     * Only stored and returned; all rows are already held.
     */
    private int fetchSize = 0;

    /**
     * The concurrency argument is not kept; getConcurrency always reports read only.
     */
    public JRunResultSet(JRunStatement statement, ArrayList rows, ResultSetMetaData meta, int type, int concurrency) {
        this.statement = statement;
        this.rows = rows;
        this.meta = meta;
        // Any other type, such as TYPE_SCROLL_SENSITIVE, becomes scroll-insensitive, since the
        // copied rows cannot change.
        this.type = type == TYPE_FORWARD_ONLY ? TYPE_FORWARD_ONLY : TYPE_SCROLL_INSENSITIVE;
    }

    /**
     * Runs at the start of nearly every read and move, so use after close throws.
     */
    private void open() throws SQLException {
        if (closed) {
            throw new SQLException(RB.getString(JRunResultSet.class, "JRunResultSet.closed"));
        }
    }

    /**
     * Calls open first, so a closed set reports being closed rather than forward-only.
     */
    private void scrollable() throws SQLException {
        open();
        if (type == TYPE_FORWARD_ONLY) {
            throw new SQLException(RB.getString(JRunResultSet.class, "JRunResultSet.forwardOnly"));
        }
    }

    private Object value(int column) throws SQLException {
        open();
        // With 3 rows, a cursor of 0 or 4 has no current row and throws; a cursor of 2 reads
        // rows.get(1).
        if (row < 1 || row > rows.size()) {
            throw new SQLException(RB.getString(JRunResultSet.class, "JRunResultSet.noCurrentRow"));
        }
        ArrayList r = (ArrayList) rows.get(row - 1);
        // Columns are 1-based and checked against this row's own size, not the metadata.
        if (column < 1 || column > r.size()) {
            throw new SQLException(RB.getString(JRunResultSet.class, "JRunResultSet.noSuchColumn", new Integer(column)));
        }
        // A null from the Result stands for SQL NULL.
        Object v = ((Result) r.get(column - 1)).getValue();
        // Recorded before returning, so wasNull matches this read even when a typed getter then
        // turns null into 0 or false.
        wasNull = v == null;
        return v;
    }

    /**
     * Every caller passes a non-null value, as the class name of the value goes into the message.
     */
    private SQLException cannotConvert(Object v, String to) {
        return new SQLException(RB.getString(JRunResultSet.class, "JRunResultSet.cannotConvert", v.getClass().getName(), to));
    }

    /**
     * Conversion ladder: null stays null, BigDecimal is returned as is, Boolean becomes 1 or 0,
     * and any other Number or a String is parsed from its trimmed text, so " 42 " gives 42 while
     * "NaN" throws.
     */
    private BigDecimal number(int column) throws SQLException {
        Object v = value(column);
        if (v == null) {
            return null;
        } else if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        } else if (v instanceof Boolean) {
            return ((Boolean) v).booleanValue() ? BigDecimal.ONE : BigDecimal.ZERO;
        } else if (v instanceof Number || v instanceof String) {
            try {
                // Going through text keeps the decimal form: a Double 0.1 becomes 0.1, not the
                // binary expansion new BigDecimal(double) would give.
                return new BigDecimal(v.toString().trim());
            } catch (NumberFormatException e) {
            }
        }
        // Reached by a failed parse and by any type outside the ladder, such as a Date or byte[].
        throw cannotConvert(v, "number");
    }

    /**
     * Dates pass through unchanged; any other value is parsed from its trimmed text, with a space
     * or T after the first character meaning a timestamp, otherwise a colon meaning a time, and
     * else a date.
     */
    private java.util.Date date(int column) throws SQLException {
        Object v = value(column);
        if (v == null || v instanceof java.util.Date) {
            // A subclass such as Timestamp is returned as stored; the public getters rewrap it as
            // needed.
            return (java.util.Date) v;
        }
        try {
            String s = v.toString().trim();
            if (s.indexOf(' ') > 0 || s.indexOf('T') > 0) {
                // The T becomes a space because Timestamp.valueOf only takes the form yyyy-mm-dd
                // hh:mm:ss[.f...].
                return Timestamp.valueOf(s.replace('T', ' '));
            }
            // The cast to java.util.Date lets both branches of the conditional share one type.
            return s.indexOf(':') > 0 ? (java.util.Date) Time.valueOf(s) : Date.valueOf(s);
        } catch (IllegalArgumentException e) {
            // valueOf reports a malformed string with IllegalArgumentException, turned here into
            // the usual conversion error.
            throw cannotConvert(v, "date");
        }
    }

    /**
     * No conversion: null passes for any class, and a value of another class throws.
     */
    private Object cast(int column, Class to) throws SQLException {
        Object v = value(column);
        if (v != null && !to.isInstance(v)) {
            throw cannotConvert(v, to.getName());
        }
        return v;
    }

    public int findColumn(String label) throws SQLException {
        open();
        // Table-qualified labels are checked against the current row, or the first row when the
        // cursor is off the rows; on an empty set only plain labels can match.
        ArrayList r = row >= 1 && row <= rows.size() ? (ArrayList) rows.get(row - 1)
            : (rows.isEmpty() ? null : (ArrayList) rows.get(0));
        // Columns are tried in order and the first match wins, plain label before table.label
        // within each column; labels compare without case.
        for (int i = 1; i <= meta.getColumnCount(); i++) {
            String columnLabel = meta.getColumnLabel(i);
            if (label.equalsIgnoreCase(columnLabel)) {
                return i;
            }
            // The table name comes from the column's Result, so with labels ID and NAME, "t.name"
            // finds column 2 only when that Result names table t.
            if (r != null && label.equalsIgnoreCase(((Result) r.get(i - 1)).getTableName() + "." + columnLabel)) {
                return i;
            }
        }
        throw new SQLException(RB.getString(JRunResultSet.class, "JRunResultSet.noSuchColumn", label));
    }

    public boolean next() throws SQLException {
        open();
        // Forward-only sets may call this; the cursor stops at rows.size() + 1, so with 2 rows it
        // goes 1, 2, 3 and then stays at 3 returning false.
        if (row <= rows.size()) {
            row++;
        }
        return row <= rows.size();
    }

    public boolean previous() throws SQLException {
        scrollable();
        // Stops at 0, before the first row.
        if (row > 0) {
            row--;
        }
        return row > 0;
    }

    public boolean absolute(int r) throws SQLException {
        scrollable();
        // With 5 rows: 2 gives 2, 9 is clamped to 6 (after last), -1 counts from the end to 5, and
        // -7 is clamped to 0 (before first).
        row = r >= 0 ? Math.min(r, rows.size() + 1) : Math.max(rows.size() + 1 + r, 0);
        // True only when the new cursor is on a row.
        return row >= 1 && row <= rows.size();
    }

    public boolean relative(int r) throws SQLException {
        scrollable();
        // The target is clamped to 0 so a move past the start lands before the first row: from row
        // 2, relative(-5) calls absolute(0), not absolute(-3), which would count from the end.
        return absolute(Math.max(row + r, 0));
    }

    /**
     * first and last go through absolute, so they need a scrollable set.
     */
    public boolean first() throws SQLException { return absolute(1); }
    public boolean last() throws SQLException { return absolute(-1); }
    public void beforeFirst() throws SQLException { absolute(0); }
    /**
     * Sets the cursor directly rather than through absolute, after the same scroll check.
     */
    public void afterLast() throws SQLException { scrollable(); row = rows.size() + 1; }
    /**
     * This and the next three checks are false on an empty set, whatever the cursor.
     */
    public boolean isBeforeFirst() throws SQLException { open(); return row == 0 && !rows.isEmpty(); }
    public boolean isAfterLast() throws SQLException { open(); return row > rows.size() && !rows.isEmpty(); }
    public boolean isFirst() throws SQLException { open(); return row == 1 && !rows.isEmpty(); }
    public boolean isLast() throws SQLException { open(); return row == rows.size() && !rows.isEmpty(); }
    /**
     * Reports 0 before the first row and after the last.
     */
    public int getRow() throws SQLException { open(); return row >= 1 && row <= rows.size() ? row : 0; }

    public void close() throws SQLException {
        // Repeated calls do nothing, so the statement hears of the close once.
        if (!closed) {
            closed = true;
            statement.resultClosed(this);
        }
    }

    public boolean isClosed() { return closed; }
    /**
     * Reflects the most recent value call, even one whose conversion then failed.
     */
    public boolean wasNull() { return wasNull; }
    public ResultSetMetaData getMetaData() throws SQLException { open(); return meta; }
    public Statement getStatement() { return statement; }
    public int getType() { return type; }
    public int getConcurrency() { return CONCUR_READ_ONLY; }
    public int getHoldability() { return HOLD_CURSORS_OVER_COMMIT; }
    public SQLWarning getWarnings() { return null; }
    public void clearWarnings() { }
    public String getCursorName() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void setFetchDirection(int direction) throws SQLException {
        // Forward is always accepted; any other direction only passes the scroll check and is not
        // kept, so getFetchDirection still answers forward.
        if (direction != FETCH_FORWARD) {
            scrollable();
        }
    }
    public int getFetchDirection() { return FETCH_FORWARD; }
    /**
     * The parameter shadows the rows field; only fetchSize changes.
     */
    public void setFetchSize(int rows) { fetchSize = rows; }
    public int getFetchSize() { return fetchSize; }
    public boolean rowUpdated() { return false; }
    public boolean rowInserted() { return false; }
    public boolean rowDeleted() { return false; }

    public Object getObject(int column) throws SQLException { return value(column); }
    /**
     * The type map is not used.
     */
    public Object getObject(int column, Map map) throws SQLException { return value(column); }

    public Object getObject(int column, Class to) throws SQLException {
        // Known wrapper classes go through the typed getters; any other class goes through cast
        // with no conversion.
        if (to == String.class) return getString(column);
        // getInt returns 0 for SQL NULL, so wrapNull uses the wasNull it set to give null instead.
        if (to == Integer.class) return wrapNull(new Integer(getInt(column)));
        if (to == Long.class) return wrapNull(new Long(getLong(column)));
        if (to == Double.class) return wrapNull(new Double(getDouble(column)));
        if (to == BigDecimal.class) return getBigDecimal(column);
        // Boolean.valueOf(false) for a NULL column is likewise turned into null.
        if (to == Boolean.class) return wrapNull(Boolean.valueOf(getBoolean(column)));
        if (to == Date.class) return getDate(column);
        if (to == Time.class) return getTime(column);
        if (to == Timestamp.class) return getTimestamp(column);
        return cast(column, to);
    }

    /**
     * Must follow the typed getter that produced o, since it reads the wasNull that getter left.
     */
    private Object wrapNull(Object o) {
        return wasNull ? null : o;
    }

    public String getString(int column) throws SQLException {
        Object v = value(column);
        // A Clob is read whole from position 1, as JDBC positions are 1-based; any other value
        // gives its toString.
        return v == null ? null : (v instanceof Clob ? ((Clob) v).getSubString(1, (int) ((Clob) v).length()) : v.toString());
    }

    public boolean getBoolean(int column) throws SQLException {
        Object v = value(column);
        // Boolean is returned directly, and a String is true only for true in any case or 1, so
        // "yes" gives false without an error; other values go through number, where null gives
        // false and anything non-zero gives true.
        if (v instanceof Boolean) {
            return ((Boolean) v).booleanValue();
        } else if (v instanceof String) {
            String s = ((String) v).trim();
            return s.equalsIgnoreCase("true") || s.equals("1");
        }
        // number reads the column again, so a Date or other non-numeric value throws here.
        BigDecimal n = number(column);
        return n != null && n.signum() != 0;
    }

    /**
     * Narrowing goes through BigDecimal's own conversions: the fraction is dropped and high bits
     * lost, so 2.7 gives getInt 2 and 300 gives getByte 44; SQL NULL gives 0.
     */
    public byte getByte(int column) throws SQLException { BigDecimal n = number(column); return n == null ? 0 : n.byteValue(); }
    public short getShort(int column) throws SQLException { BigDecimal n = number(column); return n == null ? 0 : n.shortValue(); }
    public int getInt(int column) throws SQLException { BigDecimal n = number(column); return n == null ? 0 : n.intValue(); }
    public long getLong(int column) throws SQLException { BigDecimal n = number(column); return n == null ? 0 : n.longValue(); }
    public float getFloat(int column) throws SQLException { BigDecimal n = number(column); return n == null ? 0 : n.floatValue(); }
    public double getDouble(int column) throws SQLException { BigDecimal n = number(column); return n == null ? 0 : n.doubleValue(); }
    public BigDecimal getBigDecimal(int column) throws SQLException { return number(column); }

    public BigDecimal getBigDecimal(int column, int scale) throws SQLException {
        BigDecimal n = number(column);
        // For example 2.345 with scale 2 gives 2.35.
        return n == null ? null : n.setScale(scale, BigDecimal.ROUND_HALF_UP);
    }

    public byte[] getBytes(int column) throws SQLException {
        Object v = value(column);
        // A Blob is read whole; otherwise only a byte[] or null is accepted.
        if (v instanceof Blob) {
            return ((Blob) v).getBytes(1, (int) ((Blob) v).length());
        }
        // cast passes null, so a NULL column gives null bytes.
        return (byte[]) cast(column, byte[].class);
    }

    public Date getDate(int column) throws SQLException {
        java.util.Date d = date(column);
        // A value of another Date class keeps its full milliseconds, time of day included, when
        // rewrapped.
        return d == null || d instanceof Date ? (Date) d : new Date(d.getTime());
    }

    public Time getTime(int column) throws SQLException {
        java.util.Date d = date(column);
        return d == null || d instanceof Time ? (Time) d : new Time(d.getTime());
    }

    public Timestamp getTimestamp(int column) throws SQLException {
        java.util.Date d = date(column);
        return d == null || d instanceof Timestamp ? (Timestamp) d : new Timestamp(d.getTime());
    }

    /**
     * The Calendar is not used; values are read as the plain getters read them.
     */
    public Date getDate(int column, Calendar cal) throws SQLException { return getDate(column); }
    public Time getTime(int column, Calendar cal) throws SQLException { return getTime(column); }
    public Timestamp getTimestamp(int column, Calendar cal) throws SQLException { return getTimestamp(column); }

    public InputStream getBinaryStream(int column) throws SQLException {
        // A NULL column gives a null stream rather than an empty one.
        byte[] b = getBytes(column);
        return b == null ? null : new ByteArrayInputStream(b);
    }

    public InputStream getAsciiStream(int column) throws SQLException {
        String s = getString(column);
        // getBytes() without a charset encodes with the platform default.
        return s == null ? null : new ByteArrayInputStream(s.getBytes());
    }

    /**
     * Gives the same bytes as getAsciiStream.
     */
    public InputStream getUnicodeStream(int column) throws SQLException { return getAsciiStream(column); }

    public Reader getCharacterStream(int column) throws SQLException {
        String s = getString(column);
        return s == null ? null : new StringReader(s);
    }

    public URL getURL(int column) throws SQLException {
        String s = getString(column);
        try {
            return s == null ? null : new URL(s);
        } catch (MalformedURLException e) {
            // Only the message of the MalformedURLException is kept.
            throw new SQLException(e.getMessage());
        }
    }

    /**
     * These return the stored object only when it already has the requested type.
     */
    public Ref getRef(int column) throws SQLException { return (Ref) cast(column, Ref.class); }
    public Blob getBlob(int column) throws SQLException { return (Blob) cast(column, Blob.class); }
    public Clob getClob(int column) throws SQLException { return (Clob) cast(column, Clob.class); }
    public Array getArray(int column) throws SQLException { return (Array) cast(column, Array.class); }
    public RowId getRowId(int column) throws SQLException { return (RowId) cast(column, RowId.class); }
    public NClob getNClob(int column) throws SQLException { return (NClob) cast(column, NClob.class); }
    public SQLXML getSQLXML(int column) throws SQLException { return (SQLXML) cast(column, SQLXML.class); }
    /**
     * National-character variants read the same value as their plain forms.
     */
    public String getNString(int column) throws SQLException { return getString(column); }
    public Reader getNCharacterStream(int column) throws SQLException { return getCharacterStream(column); }

    /**
     * Each label getter runs findColumn anew, so a qualified label follows the Result of the
     * current row.
     */
    public Object getObject(String label) throws SQLException { return getObject(findColumn(label)); }
    public Object getObject(String label, Map map) throws SQLException { return getObject(findColumn(label), map); }
    public Object getObject(String label, Class to) throws SQLException { return getObject(findColumn(label), to); }
    public String getString(String label) throws SQLException { return getString(findColumn(label)); }
    public boolean getBoolean(String label) throws SQLException { return getBoolean(findColumn(label)); }
    public byte getByte(String label) throws SQLException { return getByte(findColumn(label)); }
    public short getShort(String label) throws SQLException { return getShort(findColumn(label)); }
    public int getInt(String label) throws SQLException { return getInt(findColumn(label)); }
    public long getLong(String label) throws SQLException { return getLong(findColumn(label)); }
    public float getFloat(String label) throws SQLException { return getFloat(findColumn(label)); }
    public double getDouble(String label) throws SQLException { return getDouble(findColumn(label)); }
    public BigDecimal getBigDecimal(String label) throws SQLException { return getBigDecimal(findColumn(label)); }
    public BigDecimal getBigDecimal(String label, int scale) throws SQLException { return getBigDecimal(findColumn(label), scale); }
    public byte[] getBytes(String label) throws SQLException { return getBytes(findColumn(label)); }
    public Date getDate(String label) throws SQLException { return getDate(findColumn(label)); }
    public Time getTime(String label) throws SQLException { return getTime(findColumn(label)); }
    public Timestamp getTimestamp(String label) throws SQLException { return getTimestamp(findColumn(label)); }
    /**
     * Label forms with a Calendar drop it too.
     */
    public Date getDate(String label, Calendar cal) throws SQLException { return getDate(findColumn(label)); }
    public Time getTime(String label, Calendar cal) throws SQLException { return getTime(findColumn(label)); }
    public Timestamp getTimestamp(String label, Calendar cal) throws SQLException { return getTimestamp(findColumn(label)); }
    public InputStream getAsciiStream(String label) throws SQLException { return getAsciiStream(findColumn(label)); }
    public InputStream getUnicodeStream(String label) throws SQLException { return getUnicodeStream(findColumn(label)); }
    public InputStream getBinaryStream(String label) throws SQLException { return getBinaryStream(findColumn(label)); }
    public Reader getCharacterStream(String label) throws SQLException { return getCharacterStream(findColumn(label)); }
    public URL getURL(String label) throws SQLException { return getURL(findColumn(label)); }
    public Ref getRef(String label) throws SQLException { return getRef(findColumn(label)); }
    public Blob getBlob(String label) throws SQLException { return getBlob(findColumn(label)); }
    public Clob getClob(String label) throws SQLException { return getClob(findColumn(label)); }
    public Array getArray(String label) throws SQLException { return getArray(findColumn(label)); }
    public RowId getRowId(String label) throws SQLException { return getRowId(findColumn(label)); }
    public NClob getNClob(String label) throws SQLException { return getNClob(findColumn(label)); }
    public SQLXML getSQLXML(String label) throws SQLException { return getSQLXML(findColumn(label)); }
    public String getNString(String label) throws SQLException { return getNString(findColumn(label)); }
    public Reader getNCharacterStream(String label) throws SQLException { return getNCharacterStream(findColumn(label)); }

    public Object unwrap(Class iface) throws SQLException {
        // Unwraps only to a type this object already is.
        if (iface.isInstance(this)) {
            return this;
        }
        throw new SQLException(RB.getString(JRunResultSet.class, "JRunResultSet.notAWrapper", iface.getName()));
    }

    /**
     * Agrees with unwrap: true exactly when unwrap would return this.
     */
    public boolean isWrapperFor(Class iface) { return iface.isInstance(this); }

    // The copied rows are read only.
    private SQLException readOnly() {
        // SQLFeatureNotSupportedException is an SQLException, so callers catching SQLException
        // catch this too.
        return new SQLFeatureNotSupportedException(RB.getString(JRunResultSet.class, "JRunResultSet.readOnly"));
    }

    /**
     * Every row change, including moving to the insert row, fails the same way.
     */
    public void insertRow() throws SQLException { throw readOnly(); }
    public void updateRow() throws SQLException { throw readOnly(); }
    public void deleteRow() throws SQLException { throw readOnly(); }
    public void refreshRow() throws SQLException { throw readOnly(); }
    public void cancelRowUpdates() throws SQLException { throw readOnly(); }
    public void moveToInsertRow() throws SQLException { throw readOnly(); }
    public void moveToCurrentRow() throws SQLException { throw readOnly(); }
    /**
     * Index-based updates throw without checking the column or cursor.
     */
    public void updateNull(int column) throws SQLException { throw readOnly(); }
    public void updateBoolean(int column, boolean x) throws SQLException { throw readOnly(); }
    public void updateByte(int column, byte x) throws SQLException { throw readOnly(); }
    public void updateShort(int column, short x) throws SQLException { throw readOnly(); }
    public void updateInt(int column, int x) throws SQLException { throw readOnly(); }
    public void updateLong(int column, long x) throws SQLException { throw readOnly(); }
    public void updateFloat(int column, float x) throws SQLException { throw readOnly(); }
    public void updateDouble(int column, double x) throws SQLException { throw readOnly(); }
    public void updateBigDecimal(int column, BigDecimal x) throws SQLException { throw readOnly(); }
    public void updateString(int column, String x) throws SQLException { throw readOnly(); }
    public void updateBytes(int column, byte[] x) throws SQLException { throw readOnly(); }
    public void updateDate(int column, Date x) throws SQLException { throw readOnly(); }
    public void updateTime(int column, Time x) throws SQLException { throw readOnly(); }
    public void updateTimestamp(int column, Timestamp x) throws SQLException { throw readOnly(); }
    public void updateAsciiStream(int column, InputStream x, int length) throws SQLException { throw readOnly(); }
    public void updateBinaryStream(int column, InputStream x, int length) throws SQLException { throw readOnly(); }
    public void updateCharacterStream(int column, Reader x, int length) throws SQLException { throw readOnly(); }
    public void updateObject(int column, Object x, int scale) throws SQLException { throw readOnly(); }
    public void updateObject(int column, Object x) throws SQLException { throw readOnly(); }
    public void updateRef(int column, Ref x) throws SQLException { throw readOnly(); }
    public void updateBlob(int column, Blob x) throws SQLException { throw readOnly(); }
    public void updateClob(int column, Clob x) throws SQLException { throw readOnly(); }
    public void updateArray(int column, Array x) throws SQLException { throw readOnly(); }
    public void updateRowId(int column, RowId x) throws SQLException { throw readOnly(); }
    public void updateNString(int column, String x) throws SQLException { throw readOnly(); }
    public void updateNClob(int column, NClob x) throws SQLException { throw readOnly(); }
    public void updateSQLXML(int column, SQLXML x) throws SQLException { throw readOnly(); }
    public void updateNCharacterStream(int column, Reader x, long length) throws SQLException { throw readOnly(); }
    public void updateAsciiStream(int column, InputStream x, long length) throws SQLException { throw readOnly(); }
    public void updateBinaryStream(int column, InputStream x, long length) throws SQLException { throw readOnly(); }
    public void updateCharacterStream(int column, Reader x, long length) throws SQLException { throw readOnly(); }
    public void updateBlob(int column, InputStream x, long length) throws SQLException { throw readOnly(); }
    public void updateClob(int column, Reader x, long length) throws SQLException { throw readOnly(); }
    public void updateNClob(int column, Reader x, long length) throws SQLException { throw readOnly(); }
    public void updateNCharacterStream(int column, Reader x) throws SQLException { throw readOnly(); }
    public void updateAsciiStream(int column, InputStream x) throws SQLException { throw readOnly(); }
    public void updateBinaryStream(int column, InputStream x) throws SQLException { throw readOnly(); }
    public void updateCharacterStream(int column, Reader x) throws SQLException { throw readOnly(); }
    public void updateBlob(int column, InputStream x) throws SQLException { throw readOnly(); }
    public void updateClob(int column, Reader x) throws SQLException { throw readOnly(); }
    public void updateNClob(int column, Reader x) throws SQLException { throw readOnly(); }
    /**
     * Label-based updates throw before any findColumn, so an unknown label still gets the
     * read-only error.
     */
    public void updateNull(String label) throws SQLException { throw readOnly(); }
    public void updateBoolean(String label, boolean x) throws SQLException { throw readOnly(); }
    public void updateByte(String label, byte x) throws SQLException { throw readOnly(); }
    public void updateShort(String label, short x) throws SQLException { throw readOnly(); }
    public void updateInt(String label, int x) throws SQLException { throw readOnly(); }
    public void updateLong(String label, long x) throws SQLException { throw readOnly(); }
    public void updateFloat(String label, float x) throws SQLException { throw readOnly(); }
    public void updateDouble(String label, double x) throws SQLException { throw readOnly(); }
    public void updateBigDecimal(String label, BigDecimal x) throws SQLException { throw readOnly(); }
    public void updateString(String label, String x) throws SQLException { throw readOnly(); }
    public void updateBytes(String label, byte[] x) throws SQLException { throw readOnly(); }
    public void updateDate(String label, Date x) throws SQLException { throw readOnly(); }
    public void updateTime(String label, Time x) throws SQLException { throw readOnly(); }
    public void updateTimestamp(String label, Timestamp x) throws SQLException { throw readOnly(); }
    public void updateAsciiStream(String label, InputStream x, int length) throws SQLException { throw readOnly(); }
    public void updateBinaryStream(String label, InputStream x, int length) throws SQLException { throw readOnly(); }
    public void updateCharacterStream(String label, Reader x, int length) throws SQLException { throw readOnly(); }
    public void updateObject(String label, Object x, int scale) throws SQLException { throw readOnly(); }
    public void updateObject(String label, Object x) throws SQLException { throw readOnly(); }
    public void updateRef(String label, Ref x) throws SQLException { throw readOnly(); }
    public void updateBlob(String label, Blob x) throws SQLException { throw readOnly(); }
    public void updateClob(String label, Clob x) throws SQLException { throw readOnly(); }
    public void updateArray(String label, Array x) throws SQLException { throw readOnly(); }
    public void updateRowId(String label, RowId x) throws SQLException { throw readOnly(); }
    public void updateNString(String label, String x) throws SQLException { throw readOnly(); }
    public void updateNClob(String label, NClob x) throws SQLException { throw readOnly(); }
    public void updateSQLXML(String label, SQLXML x) throws SQLException { throw readOnly(); }
    public void updateNCharacterStream(String label, Reader x, long length) throws SQLException { throw readOnly(); }
    public void updateAsciiStream(String label, InputStream x, long length) throws SQLException { throw readOnly(); }
    public void updateBinaryStream(String label, InputStream x, long length) throws SQLException { throw readOnly(); }
    public void updateCharacterStream(String label, Reader x, long length) throws SQLException { throw readOnly(); }
    public void updateBlob(String label, InputStream x, long length) throws SQLException { throw readOnly(); }
    public void updateClob(String label, Reader x, long length) throws SQLException { throw readOnly(); }
    public void updateNClob(String label, Reader x, long length) throws SQLException { throw readOnly(); }
    public void updateNCharacterStream(String label, Reader x) throws SQLException { throw readOnly(); }
    public void updateAsciiStream(String label, InputStream x) throws SQLException { throw readOnly(); }
    public void updateBinaryStream(String label, InputStream x) throws SQLException { throw readOnly(); }
    public void updateCharacterStream(String label, Reader x) throws SQLException { throw readOnly(); }
    public void updateBlob(String label, InputStream x) throws SQLException { throw readOnly(); }
    public void updateClob(String label, Reader x) throws SQLException { throw readOnly(); }
    public void updateNClob(String label, Reader x) throws SQLException { throw readOnly(); }
}
