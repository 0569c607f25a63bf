/*
 * Provides a JDBC Driver for URLs that start with "jdbc:jrun:", mapping a database name taken from
 * the URL or the properties onto a JDBCManager pool. Creating an instance registers it with
 * DriverManager unless a JRunDriver is already registered. The static helpers look up a pool's
 * DataSource by name, check whether a name is a configured pool, or connect from a bare URL.
 */
package jrun.sql;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Properties;

import javax.sql.DataSource;

import jrun.sql.pool.JDBCManager;
import jrun.sql.pool.JDBCPool;

import solberel.util.RB;

public class JRunDriver implements Driver {
	public static final String PROTOCOL = "jdbc:jrun:";
	public static boolean STARTED = false;
	
	public JRunDriver() {
		registerDriver();
	}

	private void registerDriver() {
		boolean registered = false;
		try {
			// Scans the registered drivers so repeated construction adds at most one JRunDriver to
			// DriverManager.
			Enumeration drivers = DriverManager.getDrivers();
			while( drivers.hasMoreElements()) {
				Driver d = (Driver)drivers.nextElement();
				if (d instanceof JRunDriver) {
					registered = true;
					break;
				}
			}
			if (!registered) {
				DriverManager.registerDriver(this);
			}
		} catch (SQLException se) {
			// A registration failure is turned into an unchecked exception because the constructor
			// declares no checked exceptions.
			throw new RuntimeException(
				RB.getString(JRunDriver.class, 
				             "JRunDriver.DriverLoadFailure"));
		}
	}
	
	public static DataSource getDataSource() throws SQLException {
		return findDataSource(null);
	}
	
	public static DataSource getDataSource(String dbname) throws SQLException {
		return findDataSource(dbname);
	}
	
	public static DataSource findDataSource(String dbname) throws SQLException {
		JDBCManager manager = JDBCManager.getInstance();
		
		DataSource result = null;
		JDBCPool jpool = null;

		try {
			// A null name is passed to the pool manager as given. A missing pool makes jpool null,
			// so the NullPointerException it raises is caught, and the null result becomes a
			// SQLException naming dbname.
			jpool = (JDBCPool)manager.getPool(dbname);
			result = jpool.getDataSource();
		
		} catch (NullPointerException npe) {
			//no such pool; handled below
		}
		
		if (result == null)
			throw new SQLException(RB.getString(JRunDriver.class, "JRunDriver.NoSuchDataSource", dbname));
		else
			return result;
	}
	
	public static boolean nameIsValid(String dbname) {
		JDBCManager manager = JDBCManager.getInstance();
		// Compares the name exactly, including case, with every configured pool name.
		Enumeration allPoolnames = manager.getAllPoolnames();
		String name;
		while (allPoolnames.hasMoreElements()) {
			name = allPoolnames.nextElement().toString();
			if (dbname.equals(name)) 
				return true;
		}
		return false;
	}

	public boolean acceptsURL(String url) throws SQLException {
		if (url.startsWith(PROTOCOL)) return true;
		return false;
	}

	public Connection connect(String url, Properties info) throws SQLException {
		// Returning null for a foreign URL lets DriverManager try other drivers.
		if (!acceptsURL(url)) return null;
		try { 
			JDBCManager manager = JDBCManager.getInstance();
			String dbname = null;
			
			if (url.indexOf("//") != -1) 
				dbname = url.substring(url.lastIndexOf("/") + 1, url.length());
			
			if (null != info) {
				// A "dbname" property overrides the name parsed from the URL.
				if (info.containsKey("dbname")) {
					dbname = info.getProperty("dbname");
				}
	        }
			
			if (dbname != null && !dbname.equals("")) {
				try {
					return manager.requestConnection(dbname);
				} catch (Exception e) {
					throw new SQLException (e.getMessage());
				}
			} else {
				return manager.requestConnection();
			}
		} catch (Exception pe) {
			throw new SQLException(pe.getMessage());
		}
	}
	
	/**
	 * Parses the name the same way connect(url, info) does, but skips the protocol check and has
	 * no properties to override it.
	 */
	public static Connection connect(String url) throws SQLException {
		JDBCManager manager = JDBCManager.getInstance();
		String dbname = null;
		
		if (url.indexOf("//") != -1) 
			dbname = url.substring(url.lastIndexOf("/") + 1, url.length());
		
		
		if (dbname != null && !dbname.equals("")) {
			try {
				return manager.requestConnection(dbname);
			} catch (Exception e) {
				throw new SQLException (e.getMessage());
			}
		} else {
			return manager.requestConnection();
		}
	}

	public int getMajorVersion() {
		return -1;
	}

	public int getMinorVersion() {
		return -1;
	}

	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) throws SQLException {
		//not implemented
		return null;
	}

	public boolean jdbcCompliant() {
		return false;
	}

	public java.util.logging.Logger getParentLogger() throws java.sql.SQLFeatureNotSupportedException {
		throw new java.sql.SQLFeatureNotSupportedException();
	}

}
