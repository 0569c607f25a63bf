/*
 * Checks the server's JDBC pool on in-memory H2 databases. It covers reuse of returned
 * connections, hard and soft maximums, validation, encrypted passwords, statement pooling, copied
 * result sets and initial SQL. Each test creates a pool from settings, whose name becomes the pool
 * name, the JNDI name and the H2 database. session tells physical connections apart by H2's
 * SESSION_ID. TransactionalDataSourceTest also uses settings and session.
 */
package jrun.sql.pool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import jrun.deployment.resource.DataSourceMetaData;
import jrun.security.JRunCrypter;
import jrun.sql.JRunPreparedStatement;
import jrun.sql.JRunResultSet;

import org.junit.BeforeClass;
import org.junit.Test;

import solberel.kernel.JRun;

public class JDBCPoolTest {

    @BeforeClass
    public static void startServer() throws Exception {
        JRun.start(new File("servers/default"));
    }

    /**
     * Each pool needs a name of its own, because the name also picks the in-memory database;
     * DB_CLOSE_DELAY=-1 keeps that database alive while no connection is open.
     */
    public static DataSourceMetaData settings(String name) {
        DataSourceMetaData md = new DataSourceMetaData();
        md.setName(name);
        md.setJNDIName("jdbc/" + name);
        md.setDriver("org.h2.Driver");
        md.setURL("jdbc:h2:mem:" + name + ";DB_CLOSE_DELAY=-1");
        md.setUserName("sa");
        md.setPassword("");
        return md;
    }

    public static Object session(Connection c) throws SQLException {
        // SESSION_ID identifies H2's physical session, so equal results mean the pool handed back
        // the same underlying connection.
        ResultSet rs = c.createStatement().executeQuery("SELECT SESSION_ID()");
        rs.next();
        return rs.getObject(1);
    }

    private static void update(Connection c, String sql) throws SQLException {
        Statement s = c.createStatement();
        s.executeUpdate(sql);
        s.close();
    }

    @Test
    public void closedConnectionIsReused() throws Exception {
        JDBCPool pool = JDBCManager.getInstance().createPool(settings("reuse"));
        Connection c1 = pool.requestConnection();
        Object id = session(c1);
        c1.close();
        // The closed handle is dead even though its physical connection goes back to the pool.
        assertTrue(c1.isClosed());
        try {
            c1.createStatement();
            fail("a closed handle was used");
        } catch (SQLException expected) {
        }
        Connection c2 = pool.requestConnection();
        // The next checkout gets the same physical session.
        assertEquals(id, session(c2));
        c2.close();
    }

    @Test
    public void hardMaximumWaitsForAReturnedConnection() throws Exception {
        DataSourceMetaData md = settings("hard");
        // With a hard maximum of 1, a second request has to wait until the first connection comes
        // back.
        md.setMaximumSize(1);
        final JDBCPool pool = JDBCManager.getInstance().createPool(md);
        Connection c1 = pool.requestConnection();
        Object id = session(c1);
        final Connection[] got = new Connection[1];
        Thread waiter = new Thread() {
            public void run() {
                try {
                    got[0] = pool.requestConnection();
                } catch (SQLException e) {
                }
            }
        };
        waiter.start();
        waiter.join(300);
        // After 300 ms the waiter must still be blocked in requestConnection.
        assertTrue("the second checkout did not wait", waiter.isAlive());
        c1.close();
        // Returning c1 releases the waiter, which must receive that same physical connection.
        waiter.join(5000);
        assertEquals(id, session(got[0]));
        got[0].close();
    }

    @Test(timeout = 10000)
    public void poolWithoutCredentialsReusesItsConnection() throws Exception {
        DataSourceMetaData md = settings("nocredentials");
        // Null user and password make the pool connect without credentials. With a maximum of 1, a
        // connection that was not reused would block the second request until the 10 s timeout.
        md.setUserName(null);
        md.setPassword(null);
        md.setMaximumSize(1);
        JDBCPool pool = JDBCManager.getInstance().createPool(md);
        Connection c1 = pool.requestConnection();
        Object id = session(c1);
        c1.close();
        Connection c2 = pool.requestConnection();
        assertEquals(id, session(c2));
        c2.close();
    }

    @Test
    public void softMaximumGrows() throws Exception {
        DataSourceMetaData md = settings("soft");
        md.setMaximumSize(1);
        // A soft maximum lets the pool open a connection past the limit instead of waiting, so the
        // two checkouts get two sessions.
        md.setMaximumSoft(true);
        JDBCPool pool = JDBCManager.getInstance().createPool(md);
        Connection c1 = pool.requestConnection();
        Connection c2 = pool.requestConnection();
        assertFalse(session(c1).equals(session(c2)));
        c1.close();
        c2.close();
    }

    @Test
    public void staleConnectionIsDroppedByTheValidationQuery() throws Exception {
        DataSourceMetaData md = settings("stale");
        // The validation query needs the ALIVE table that the initial pool SQL creates. Dropping
        // the table from outside makes validation fail on the idle connection.
        md.setValidationQuery("SELECT X FROM ALIVE");
        md.setInitialPoolSql("CREATE TABLE ALIVE(X INT)");
        JDBCPool pool = JDBCManager.getInstance().createPool(md);
        Connection c1 = pool.requestConnection();
        Object id = session(c1);
        c1.close();
        Connection raw = DriverManager.getConnection("jdbc:h2:mem:stale", "sa", "");
        update(raw, "DROP TABLE ALIVE");
        raw.close();
        Connection c2 = pool.requestConnection();
        // The connection that failed validation is not handed out again; a new session serves
        // instead.
        assertFalse(id.equals(session(c2)));
        c2.close();
    }

    @Test
    public void credentialsWithAnEncryptedPassword() throws Exception {
        DataSourceMetaData md = settings("crypt");
        // The stored password is the encrypted text. The raw connection at the end, which must be
        // refused with that text, shows the pool used the plain password.
        md.setPassword(new JRunCrypter().encrypt("secret"));
        md.setEncrypted(true);
        JDBCPool pool = JDBCManager.getInstance().createPool(md);
        pool.requestConnection().close();
        // A matching user and password return normally; a mismatch in either throws SQLException.
        JDBCManager.getInstance().checkCredentials("crypt", "sa", "secret");
        try {
            JDBCManager.getInstance().checkCredentials("crypt", "sa", "wrong");
            fail("a wrong password was accepted");
        } catch (SQLException expected) {
        }
        try {
            JDBCManager.getInstance().checkCredentials("crypt", "other", "secret");
            fail("a wrong user was accepted");
        } catch (SQLException expected) {
        }
        // The database itself refuses the encrypted text as a password.
        try {
            DriverManager.getConnection("jdbc:h2:mem:crypt", "sa", md.getPassword()).close();
            fail("the stored text was the plain password");
        } catch (SQLException expected) {
        }
    }

    @Test
    public void statementsPooledAndNotPooled() throws Exception {
        JDBCPool pooling = JDBCManager.getInstance().createPool(settings("stmts"));
        Connection c = pooling.requestConnection();
        String sql = "SELECT 1";
        // The wrapper exposes the driver's statement, so the test can see whether the same native
        // statement comes back.
        JRunPreparedStatement ps1 = (JRunPreparedStatement) c.prepareStatement(sql);
        PreparedStatement native1 = ps1.getNativePreparedStatement();
        ps1.close();
        // A second close does not pool the statement twice.
        ps1.close();
        // Closing returns the native statement to the pool's cache for that SQL, where it counts
        // once.
        assertEquals(1, pooling.numPooledStatements(sql));
        JRunPreparedStatement ps2 = (JRunPreparedStatement) c.prepareStatement(sql);
        assertSame(native1, ps2.getNativePreparedStatement());
        // Preparing the same SQL takes the cached statement out again and leaves none.
        assertEquals(0, pooling.numPooledStatements(sql));
        // Statements left open go back to the pool with the connection.
        c.close();
        assertEquals(1, pooling.numPooledStatements(sql));

        DataSourceMetaData md = settings("nostmts");
        // With pooling off, close closes the native statement, each prepare makes a new one, and
        // no statement pool is ever created.
        md.setPoolStatements(false);
        JDBCPool plain = JDBCManager.getInstance().createPool(md);
        c = plain.requestConnection();
        ps1 = (JRunPreparedStatement) c.prepareStatement(sql);
        native1 = ps1.getNativePreparedStatement();
        ps1.close();
        assertTrue(native1.isClosed());
        ps2 = (JRunPreparedStatement) c.prepareStatement(sql);
        assertNotSame(native1, ps2.getNativePreparedStatement());
        assertEquals(0, plain.numStatementPools());
        c.close();
    }

    @Test
    public void copiedAndNativeResultsGiveTheSameValues() throws Exception {
        DataSourceMetaData md = settings("results");
        md.setInitialPoolSql("CREATE TABLE T(ID INT, NAME VARCHAR(20), PRICE DECIMAL(8,2), D DATE)");
        JDBCPool copied = JDBCManager.getInstance().createPool(md);
        // A second pool on the same results database, differing in name, JNDI name and native
        // results. These fresh settings have no initial SQL, so table T is not created twice.
        md = settings("results");
        md.setName("results-native");
        md.setJNDIName("jdbc/results-native");
        md.setNativeResults(true);
        JDBCPool nativ = JDBCManager.getInstance().createPool(md);

        Connection c = copied.requestConnection();
        update(c, "INSERT INTO T VALUES(1, 'one', 1.50, DATE '2004-02-29')");
        update(c, "INSERT INTO T VALUES(2, NULL, NULL, NULL)");
        Connection n = nativ.requestConnection();
        String sql = "SELECT ID, NAME, PRICE, D FROM T ORDER BY ID";
        ResultSet cr = c.prepareStatement(sql).executeQuery();
        ResultSet nr = n.prepareStatement(sql).executeQuery();
        // Copied results come back as JRunResultSet; native results are the driver's own.
        assertTrue(cr instanceof JRunResultSet);
        assertFalse(nr instanceof JRunResultSet);
        // Checks the copy row by row against the native rows, including wasNull on the all-NULL
        // row; the cr.next() after the loop shows the copy has no extra row.
        while (nr.next()) {
            assertTrue(cr.next());
            for (int i = 1; i <= 4; i++) {
                assertEquals(nr.getObject(i), cr.getObject(i));
                assertEquals(nr.getString(i), cr.getString(i));
                assertEquals(nr.wasNull(), cr.wasNull());
            }
            // A lower-case label must find the column in both result sets.
            assertEquals(nr.getInt("id"), cr.getInt("id"));
            assertEquals(nr.getBigDecimal("PRICE"), cr.getBigDecimal("PRICE"));
            assertEquals(nr.getDate(4), cr.getDate(4));
        }
        assertFalse(cr.next());

        // The driver reports no table for COUNT(*): the copy names the table of the FROM clause.
        ResultSet count = c.prepareStatement("SELECT COUNT(*) AS N FROM T").executeQuery();
        count.next();
        assertEquals(2, count.getInt("T.N"));
        // DECIMAL(8,2) keeps scale 2, so the copy must return 1.50 exactly, because
        // BigDecimal.equals also compares scale.
        assertEquals(new BigDecimal("1.50"), copiedValue(c, "SELECT PRICE FROM T WHERE ID = 1"));
        c.close();
        n.close();
    }

    /**
     * Runs a plain Statement query, which is also copied, and reads PRICE by its table-qualified
     * label.
     */
    private static Object copiedValue(Connection c, String sql) throws SQLException {
        ResultSet rs = c.createStatement().executeQuery(sql);
        assertTrue(rs instanceof JRunResultSet);
        rs.next();
        return rs.getObject("T.PRICE");
    }

    @Test
    public void initialPoolAndConnectionSqlRun() throws Exception {
        DataSourceMetaData md = settings("initsql");
        // A minimum of 2 with three checkouts covers connections beyond the minimum too. Each must
        // have run the connection SQL, and the pool SQL's table must exist with no rows.
        md.setMinimumSize(2);
        md.setInitialPoolSql("CREATE TABLE STARTED(X INT)");
        md.setInitialConnectionSql("SET @READY = 7");
        JDBCPool pool = JDBCManager.getInstance().createPool(md);
        Connection c1 = pool.requestConnection();
        Connection c2 = pool.requestConnection();
        Connection c3 = pool.requestConnection();
        Connection[] all = { c1, c2, c3 };
        for (int i = 0; i < all.length; i++) {
            // @READY is an H2 session variable, so reading 7 shows that each physical connection
            // ran SET @READY = 7 itself.
            ResultSet rs = all[i].createStatement().executeQuery("SELECT @READY, (SELECT COUNT(*) FROM STARTED)");
            rs.next();
            assertEquals(7, rs.getInt(1));
            assertEquals(0, rs.getInt(2));
            all[i].close();
        }
    }

    @Test
    public void failedInitialConnectionSqlClosesTheConnection() throws Exception {
        DataSourceMetaData md = settings("badinit");
        // The connection SQL names a missing table, so setup fails on every new connection.
        md.setInitialConnectionSql("INSERT INTO MISSING VALUES(1)");
        JDBCPool pool = JDBCManager.getInstance().createPool(md);
        try {
            pool.requestConnection();
            fail("a connection whose initial SQL failed was handed out");
        } catch (SQLException expected) {
        }
        Connection raw = DriverManager.getConnection("jdbc:h2:mem:badinit", "sa", "");
        // The only session left must be this raw one, which shows that the pool closed the
        // connection whose setup failed.
        ResultSet rs = raw.createStatement().executeQuery("SELECT COUNT(*) FROM INFORMATION_SCHEMA.SESSIONS");
        rs.next();
        assertEquals(1, rs.getInt(1));
        raw.close();
    }
}
