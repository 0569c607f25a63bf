package jrun.sql.pool;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Enumeration;

import jrun.sql.JRunDataSource;

import solberel.pool.ObjectPool;
import solberel.pool.PoolManager;
import solberel.pool.PoolMetaData;
import solberel.util.RB;

/**
 * Facade over PoolManager; every pool is reached through the single instance that getInstance()
 * returns.
 */
public class JDBCManager extends PoolManager {

    // static singleton instance of this database manager (facade class)
    private static JDBCManager myself = new JDBCManager();

    /**
     * Private so that the static instance is the only one.
     */
    private JDBCManager() {}

    /**
     * return the singleton instance of the JDBCManager.
     *
     * @return JDBCManager - the singleton all db related functionality
     *                      is delegated through
     */
    public static JDBCManager getInstance() {
        return myself;
    }

    /**
     * create a new JDBCPool
     *
     * @param metad database metadata
     * @return JDBCPool
     */
    public JDBCPool createPool(PoolMetaData metad) {
        JDBCPool jpool = new JDBCPool(metad);
        addPool(metad.getName(), jpool);
        return jpool;
    }

    /**
     * lookup database pool by JNDI name
     *
     * @param name datasource name to search for
     * @return a JDBCPool
     * @throws NullPointerException if none found
     */
    public ObjectPool getPoolByJNDIName(String name) {
        // Linear scan of all registered pools; the first pool whose data source has a matching
        // JNDI name is returned.
        Enumeration enumeration = getPools();
        while (enumeration.hasMoreElements()) {
            JDBCPool jpool = (JDBCPool) enumeration.nextElement();
            try {
                // A pool with no data source throws from getDataSource(), and a null JNDI name
                // throws on equals; the catch below handles both and moves on to the next pool.
                JRunDataSource ds = (JRunDataSource) jpool.getDataSource();
                if (ds.getJNDIName().equals(name)) {
                    return jpool;
                }
            }
            catch (Exception ne) {
                continue;
            }
        }
        // Reached when no pool matches, including when no pools are registered at all, so callers
        // get an unchecked exception rather than null.
        throw new NullPointerException(RB.getString(JDBCManager.class, "JDBCManager.jndiLookupError", name));
    }

    /**
     * check database password
     *
     * @param dbname database name
     * @param user user name
     * @param passwd password
     * @throws SQLException
     */
    public void checkCredentials(String dbname, String user, String passwd)
    throws SQLException {
        JDBCPool pool = (JDBCPool) getPool(dbname);
        pool.checkCredentials(user, passwd);
    }

    /**
     * request a connection from a JDBCPool using the default
     * pool name.
     *
     * @return Connection
     * @throws SQLException
     */
    public Connection requestConnection() throws SQLException {
        try {
            // A missing default pool shows up as a NullPointerException, which is rethrown as an
            // SQLException so callers only deal with SQL failures.
            JDBCPool pool = (JDBCPool) getPool(null);
            return pool.requestConnection();
        } catch (NullPointerException ne) {
            throw new SQLException(RB.getString(JDBCManager.class,"JDBCManager.noDefaultPool"));
        }
    }

    /**
     * request a connection from a JDBCPool with username and password
     *
     * @param dbname default database name
     * @param username
     * @param password
     * @return Connection
     * @throws SQLException
     */
    public Connection requestConnection(String dbname, String username, String password)
    throws SQLException {
        JDBCPool pool = null;
        Connection conn = null;

        // A null or empty name selects the default pool, and the credentials are passed on
        // unchanged even when null.
        if (dbname == null || dbname.equals("")) {
            try {
                pool = (JDBCPool) getPool(null);
                return pool.requestConnection(username, password);
            } catch (NullPointerException ne) {
                throw new SQLException(RB.getString(JDBCManager.class,"JDBCManager.noDefaultPool"));
            }
        }

        try {
            pool = (JDBCPool) getPool(dbname);
        } catch (NullPointerException ne) {
            throw new SQLException(RB.getString(JDBCManager.class,"JDBCManager.noSuchPool",dbname));
        }
        // Credentials are used only when both are given; if either is null, the pool's configured
        // user and password are used instead.
        if (username != null && password != null) {
            conn = pool.requestConnection(username,password);
        } else {
            conn = pool.requestConnection();
        }
        return conn;
    }

    /**
     * request a connection from a JDBCPool
     *
     * @param dbname database name
     * @return Connection from a pool
     * @throws SQLException
     */
    public Connection requestConnection(String dbname)
    throws SQLException {
        return requestConnection(dbname, null, null);
    }

    /**
     * return a connection
     *
     * @param con Connection to return
     */
    public void returnConnection(Connection con) {
        // Closing a pooled connection fires connectionClosed on its pool, which checks it back in.
        // Errors from close are ignored, and con must not be null.
        try {
            con.close();
        }
        catch (SQLException se) {
        }
    }

    /**
     * return a connection
     *
     * @param dbname unused
     * @param con Connection to return
     */
    public void returnConnection(String dbname, Connection con) {
        returnConnection(con);
    }

    /**
     * close a statement and resultset, eats all SQLExceptions.
     *
     * @param statement statement to close
     * @param resultSet resultset to close
     */
    public static void closeResources(Statement statement, ResultSet resultSet) {
        // The result set is closed before the statement that produced it.
        closeResultSet(resultSet);
        closeStatement(statement);
    }

    /**
     * close a statement and resultset, eats all SQLExceptions.
     *
     * @param s statement to close
     * @param r resultset to close
     */
    public void collectResources(Statement s, ResultSet r) {
        // Instance-method form of closeResources, with the same close order and the same ignored
        // errors.
        closeResources(s,r);
    }

    /**
     * close a statement, eats errors.
     *
     * @param statement statement to close
     */
    public static void closeStatement(Statement statement) {
        try {
            if (statement != null) {
                statement.close();
            }
            statement = null;
        }
        catch (SQLException e) {
            // ignore
        }
    }

    /**
     * close a resultset, eats errors.
     *
     * @param rs resultset to close
     */
    public static void closeResultSet(ResultSet rs) {
        try {
            if (rs != null) {
                rs.close();
            }
            rs = null;
        }
        catch (SQLException e) {
            // ignore
        }
    }
}
