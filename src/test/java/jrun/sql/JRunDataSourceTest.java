/*
 * Checks that the sample pool can be reached as a JNDI DataSource, through DriverManager with
 * jdbc:jrun URLs, and through a JNDI Reference that names the pool. answer runs SELECT 6 * 7 on a
 * connection and then closes it, so each check both expects 42 and returns the connection. The
 * server is started once for the whole class.
 */
package jrun.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

import javax.naming.InitialContext;
import javax.naming.Reference;
import javax.naming.StringRefAddr;
import javax.sql.DataSource;

import jrun.naming.NamingService;
import jrun.sql.pool.JDBCManager;
import jrun.sql.pool.JDBCPool;

import org.junit.BeforeClass;
import org.junit.Test;

import solberel.kernel.JRun;

public class JRunDataSourceTest {

    @BeforeClass
    public static void startServer() throws Exception {
        JRun.start(new File("servers/default"));
    }

    /**
     * The finally closes the connection even when the query fails, so a failing check does not
     * keep a pooled connection out.
     */
    private static int answer(Connection c) throws SQLException {
        try {
            ResultSet rs = c.createStatement().executeQuery("SELECT 6 * 7");
            rs.next();
            return rs.getInt(1);
        } finally {
            c.close();
        }
    }

    @Test
    public void sampleDataSourceFromJNDIAndDriver() throws Exception {
        DataSource ds = (DataSource) new InitialContext().lookup("jdbc/sample");
        assertEquals(42, answer(ds.getConnection()));
        // The last path segment of the URL names the pool.
        assertEquals(42, answer(DriverManager.getConnection("jdbc:jrun://localhost/sample")));
    }

    @Test
    public void referenceRoundTripThroughJNDI() throws Exception {
        JDBCPool pool = (JDBCPool) JDBCManager.getInstance().getPool("sample");
        JRunDataSource bound = (JRunDataSource) pool.getDataSource();
        Reference ref = bound.getReference();
        // The reference carries only the pool name under poolname, and that is enough for a lookup
        // to find the pool.
        assertEquals("sample", ref.get("poolname").getContent());
        NamingService.serverContext.rebind("roundtripDS", ref);
        // Looking up the reference inside this server gives back the bound data source object
        // itself.
        assertSame(bound, new InitialContext().lookup("roundtripDS"));

        // A pool that is not in this server gives a proxy that finds no data source.
        Reference remote = new Reference(JRunDataSource.class.getName(), JRunDataSource.class.getName(), null);
        remote.add(new StringRefAddr("poolname", "elsewhere"));
        NamingService.serverContext.rebind("roundtripRemote", remote);
        DataSource proxy = (DataSource) new InitialContext().lookup("roundtripRemote");
        // For a pool this server lacks, the lookup succeeds with a dynamic proxy, and the failure
        // shows only when a connection is requested.
        assertTrue(Proxy.isProxyClass(proxy.getClass()));
        try {
            proxy.getConnection();
            fail("a proxy for a missing pool gave a connection");
        } catch (SQLException expected) {
        }
    }

    @Test
    public void driverDefaultNamedAndUnknownPools() throws Exception {
        JRunDriver driver = new JRunDriver();
        // A URL with no host and no pool still reaches a pool that answers 42.
        assertEquals(42, answer(DriverManager.getConnection("jdbc:jrun:")));
        Properties info = new Properties();
        info.setProperty("dbname", "sample");
        // With dbname set to sample, a URL naming other still gives a working connection.
        assertEquals(42, answer(driver.connect("jdbc:jrun://localhost/other", info)));
        try {
            DriverManager.getConnection("jdbc:jrun://localhost/nosuchpool");
            fail("an unknown pool gave a connection");
        } catch (SQLException expected) {
            // The message must name the missing pool.
            assertTrue(expected.getMessage(), expected.getMessage().indexOf("nosuchpool") >= 0);
        }
        // A URL in another driver's form gives null instead of an exception, as the JDBC Driver
        // contract requires so that DriverManager can try the next driver.
        assertNull(driver.connect("jdbc:h2:mem:x", null));
    }
}
