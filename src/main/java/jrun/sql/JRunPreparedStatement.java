/*
 * Wraps a driver PreparedStatement inside a JRunStatement that belongs to a JRunConnection and an
 * ObjectPool. Parameter setters, executeUpdate and execute pass straight to the driver statement.
 * executeQuery either returns the driver's result set, when the pool uses native results, or
 * copies every row into memory as Result cells inside a JRunResultSet and closes the driver result
 * set. Closing hands the wrapper back to its pool and detaches it from the connection.
 */
package jrun.sql;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;

import solberel.pool.ObjectPool;

public class JRunPreparedStatement extends JRunStatement implements PreparedStatement { 

	//the contained native PreparedStatement
	private PreparedStatement statement;
	
	/**
	 * The driver statement goes to the superclass and is also kept with its PreparedStatement type
	 * for the parameter and execute calls here.
	 */
	public JRunPreparedStatement(JRunConnection jcon, PreparedStatement s, ObjectPool p) {
		super(jcon, s, p);
		statement = s;
	}

    
	public JRunPreparedStatement(JRunConnection jcon, PreparedStatement s, String rawSQL, ObjectPool p) {
		
		this(jcon, s, p);
		// Keeps the SQL text so executeQuery can build a table name when the driver reports none.
		sqlString = rawSQL;
		
	}
	
	//additional accessor to get the native statement
	public PreparedStatement getNativePreparedStatement() {

		return statement;
	}
	 
	/**
	* Cleans up this statement.
	* <br>Saves statement to pool.
	* <br>Removes it from the connection's open statements.
	*/
	public void close() throws SQLException {
		// A repeated close returns here, so the wrapper is not handed back to the pool a second
		// time.
		if (closed) {
			return;
		}
		//clean up
		clean();
		//save to pool
		mypool.returnPooledStatement(this);
		//remove from list of open statements
		jrunCon.removeOpenStatement(this);
		closed = true;
	}
	
	public ResultSet executeQuery() throws SQLException {
		ArrayList rowlist = new ArrayList();
		
		ResultSet r = statement.executeQuery();

		// In native mode the caller gets the driver result set itself, recorded in openres and as
		// lastRS; nothing is copied and it is not closed here.
		if (mypool.isUsingNativeResults()) {
			openres.put(r, null);
			lastRS = r;
			return r;
		}

		ResultSetMetaData rmeta;
		
		try {
			// The metadata is copied so it stays usable after the driver result set is closed in
			// the finally block.
			rmeta = JRunResultSetMetaData.getCopy(r.getMetaData());
			
			int cols = rmeta.getColumnCount();
			
			while ( r.next() ) {
				// Each row is a list of Result objects, one per column from 1 to the column count,
				// holding table name, column label, value and SQL type.
				ArrayList row = new ArrayList( 1 );

				for (int i = 1; i <= cols; i++) {

					String tableName = rmeta.getTableName(i); //may throw an exception with some drivers

					if (tableName == null) {
						// Used when the driver returns a null table name; the raw SQL and the
						// 1-based column index are passed in.
						tableName = fabricateTableName(sqlString, i);
					}

					Result data = new Result(tableName, rmeta.getColumnLabel(i), r.getObject(i), rmeta.getColumnType(i));

					row.add(data);
				}
				
				rowlist.add(row);
			}
			
		} catch (Exception e) {

			// Any failure while copying, including a metadata call the driver does not support, is
			// rethrown as a SQLException carrying only the message.
			throw new SQLException(e.getMessage());
			
		} finally {
			
			// The driver result set is closed whether copying succeeded or failed, so the copied
			// result set holds no driver resources.
			if (null != r) {
				try {
					r.close();
				} catch (Exception ee) {}
			}
		}
		
		// The copied rows are served with the result set type and concurrency the statement was
		// created with, and recorded in openres and as lastRS like a native result.
		ResultSet finalRes = new JRunResultSet(this, rowlist,  rmeta, resultSetType, resultSetConcurrency);
		 
		openres.put(finalRes, null);
		lastRS = finalRes;
		return finalRes;
	}
	
	public int executeUpdate() throws SQLException {
		
		return statement.executeUpdate();
	}
	
	public boolean execute() throws SQLException {
		return statement.execute();
	}
	
	public void addBatch() throws SQLException {
		if (mypool.isUsingNativeResults()) {
			// Batching is passed to the driver only in native-results mode; otherwise it throws
			// UnsupportedOperationException.
			statement.addBatch();
		} else
			throw new UnsupportedOperationException();
	}
	
	public void clearParameters() throws SQLException {
		
		statement.clearParameters();
		
	}
	
	public ResultSetMetaData getMetaData() throws SQLException {
		// Gets metadata by running the query, so each call executes the statement and registers
		// another open result set.
		ResultSet r = executeQuery();
		
		return JRunResultSetMetaData.getCopy(r.getMetaData());
	}
	
	public void setArray(int i, Array x) throws SQLException {
		// Each setter from here on forwards its 1-based parameter index and value unchanged to the
		// driver statement.
		statement.setArray(i,x);
	}
	
	public void setAsciiStream(int i, InputStream x, int length) throws SQLException {
		statement.setAsciiStream(i,x,length);
	}
	
	public void setBigDecimal(int i, BigDecimal x) throws SQLException {
		statement.setBigDecimal(i,x);
	}
	
	public void setBinaryStream(int i, InputStream x, int length) throws SQLException {
		statement.setBinaryStream(i,x,length);
	}
	
	public void setBlob(int i, Blob x) throws SQLException {
		statement.setBlob(i,x);
	}
	
	public void setBoolean(int i, boolean x) throws SQLException {
		statement.setBoolean(i,x);
	}
	
	public void setByte(int i, byte b) throws SQLException {
		statement.setByte(i,b);
	}
	
	public void setBytes(int i, byte[] x) throws SQLException {
		statement.setBytes(i,x);
	}
	
	public void setCharacterStream(int i, Reader reader, int length) throws SQLException {
		statement.setCharacterStream(i, reader, length);
	}
	
	public void setClob(int i, Clob clob) throws SQLException {
		statement.setClob(i, clob);
	}
	
	public void setDate(int i, Date d) throws SQLException {
		statement.setDate(i,d);
	}
	
	public void setDate(int i, Date d, Calendar cal) throws SQLException {
		statement.setDate(i,d,cal);
	}
	
	public void setDouble(int i, double d) throws SQLException {
		statement.setDouble(i,d);
	}
	
	public void setFloat(int i, float f) throws SQLException {
		statement.setFloat(i,f);
	}
	
	public void setInt(int i, int x) throws SQLException {
		statement.setInt(i,x);
	}
	
	public void setLong(int i, long l) throws SQLException {
		statement.setLong(i,l);
	}
	
	public void setNull(int i, int sqlType) throws SQLException {
		statement.setNull(i,sqlType);
	}
	
	public void setNull(int i, int sqlType, String typeName) throws SQLException {
		statement.setNull(i,sqlType,typeName);
	}
	
	public void setObject(int i, Object o) throws SQLException {
		statement.setObject(i,o);
	}
	
	public void setObject(int i, Object o, int targetType) throws SQLException {
		statement.setObject(i,o,targetType);
	}
	
	public void setObject(int i, Object o, int targetType, int scale) throws SQLException {
		statement.setObject(i,o,targetType,scale);
	}
	
	public void setRef(int i, Ref ref) throws SQLException {
		statement.setRef(i,ref);
	}
	
	public void setShort(int i, short s) throws SQLException {
		statement.setShort(i,s);
	}
	
	public void setString(int i, String s) throws SQLException {
		statement.setString(i,s);
	}
	
	public void setTime(int i, Time t) throws SQLException {
		statement.setTime(i,t);
	}
	
	public void setTime(int i, Time t, Calendar cal) throws SQLException {
		statement.setTime(i,t,cal);
	}
	
	public void setTimestamp(int i, Timestamp t) throws SQLException {
		statement.setTimestamp(i,t);
	}
	
	public void setTimestamp(int i, Timestamp t, Calendar cal) throws SQLException {
		statement.setTimestamp(i,t,cal);
	}
	
	public void setUnicodeStream(int i, InputStream x, int length) throws SQLException {
		statement.setUnicodeStream(i, x, length);
	}
	
	public void setURL(int i, java.net.URL x) throws SQLException {
		statement.setURL(i,x);
	}

	public java.sql.ParameterMetaData getParameterMetaData() throws SQLException {
		return statement.getParameterMetaData();
	}

	public void setRowId(int i, java.sql.RowId x) throws SQLException {
		statement.setRowId(i,x);
	}

	public void setNString(int i, String s) throws SQLException {
		statement.setNString(i,s);
	}

	public void setNCharacterStream(int i, Reader reader, long length) throws SQLException {
		statement.setNCharacterStream(i,reader,length);
	}

	public void setNCharacterStream(int i, Reader reader) throws SQLException {
		statement.setNCharacterStream(i,reader);
	}

	public void setNClob(int i, java.sql.NClob x) throws SQLException {
		statement.setNClob(i,x);
	}

	public void setNClob(int i, Reader reader, long length) throws SQLException {
		statement.setNClob(i,reader,length);
	}

	public void setNClob(int i, Reader reader) throws SQLException {
		statement.setNClob(i,reader);
	}

	public void setClob(int i, Reader reader, long length) throws SQLException {
		statement.setClob(i,reader,length);
	}

	public void setClob(int i, Reader reader) throws SQLException {
		statement.setClob(i,reader);
	}

	public void setBlob(int i, InputStream x, long length) throws SQLException {
		statement.setBlob(i,x,length);
	}

	public void setBlob(int i, InputStream x) throws SQLException {
		statement.setBlob(i,x);
	}

	public void setSQLXML(int i, java.sql.SQLXML x) throws SQLException {
		statement.setSQLXML(i,x);
	}

	public void setAsciiStream(int i, InputStream x, long length) throws SQLException {
		statement.setAsciiStream(i,x,length);
	}

	public void setAsciiStream(int i, InputStream x) throws SQLException {
		statement.setAsciiStream(i,x);
	}

	public void setBinaryStream(int i, InputStream x, long length) throws SQLException {
		statement.setBinaryStream(i,x,length);
	}

	public void setBinaryStream(int i, InputStream x) throws SQLException {
		statement.setBinaryStream(i,x);
	}

	public void setCharacterStream(int i, Reader reader, long length) throws SQLException {
		statement.setCharacterStream(i,reader,length);
	}

	public void setCharacterStream(int i, Reader reader) throws SQLException {
		statement.setCharacterStream(i,reader);
	}

	public String toString() {

		// Shows the driver statement's own text rather than a wrapper description.
		return statement.toString();
		
	}
}
