/*
 * Checks how the server's data sources join transactions of its JTA TransactionManager. It covers
 * one connection per transaction, commit and rollback, suspend and resume, two-phase commit over
 * two pools, and synchronizations. Rows go in through the data sources under test, while sql reads
 * counts on a separate H2 session, so a count sees only committed rows. emptyTable clears tx_item
 * before each test. insert returns the H2 session id, which shows whether two inserts shared a
 * physical connection.
 */
package jrun.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import javax.naming.InitialContext;
import javax.sql.DataSource;
import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.Synchronization;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import jrun.deployment.resource.DataSourceMetaData;
import jrun.sql.pool.JDBCPoolTest;
import jrun.sql.pool.JDBCManager;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import solberel.kernel.JRun;

public class TransactionalDataSourceTest {

    private static DataSource sample;
    private static TransactionManager tm;

    @BeforeClass
    public static void startServer() throws Exception {
        JRun.start(new File("servers/default"));
        InitialContext ctx = new InitialContext();
        sample = (DataSource) ctx.lookup("jdbc/sample");
        tm = (TransactionManager) ctx.lookup("TransactionManager");
    }

    @Before
    public void emptyTable() throws Exception {
        // IF NOT EXISTS lets this run before every test without failing once the table is there.
        sql("sample", "CREATE TABLE IF NOT EXISTS tx_item(name VARCHAR(20))");
        sql("sample", "DELETE FROM tx_item");
    }

    /** Runs SQL on its own H2 session, outside the server's pools. */
    private static int sql(String db, String sql) throws SQLException {
        // DB_CLOSE_DELAY=-1 keeps the named in-memory database alive after this connection closes,
        // so this session and the pools see the same data.
        Connection c = DriverManager.getConnection("jdbc:h2:mem:" + db + ";DB_CLOSE_DELAY=-1", "sa", "");
        try {
            // A SELECT returns the first column of its first row; any other statement returns its
            // update count.
            if (sql.startsWith("SELECT")) {
                ResultSet rs = c.createStatement().executeQuery(sql);
                rs.next();
                return rs.getInt(1);
            }
            return c.createStatement().executeUpdate(sql);
        } finally {
            c.close();
        }
    }

    private static int count() throws SQLException {
        return sql("sample", "SELECT COUNT(*) FROM tx_item");
    }

    private static Object insert(DataSource ds, String name) throws SQLException {
        Connection c = ds.getConnection();
        try {
            PreparedStatement ps = c.prepareStatement("INSERT INTO tx_item VALUES (?)");
            ps.setString(1, name);
            ps.executeUpdate();
            // The session id is read before close, while the handle still reaches its physical
            // connection.
            return JDBCPoolTest.session(c);
        } finally {
            c.close();
        }
    }

    /**
     * Creates a pool bound at jdbc/<name> with the given maximum and gives its database its own
     * tx_item table. emptyTable never clears that table, so each name is used by one test.
     */
    private static DataSource pool(String name, int maximumSize) throws Exception {
        DataSourceMetaData md = JDBCPoolTest.settings(name);
        md.setMaximumSize(maximumSize);
        JDBCManager.getInstance().createPool(md);
        sql(name, "CREATE TABLE IF NOT EXISTS tx_item(name VARCHAR(20))");
        return (DataSource) new InitialContext().lookup("jdbc/" + name);
    }

    @Test
    public void oneConnectionPerTransactionCommitAndRollback() throws Exception {
        tm.begin();
        Object first = insert(sample, "a");
        // Inside one transaction, the second getConnection gets the same H2 session even though
        // the first handle was closed.
        assertEquals(first, insert(sample, "b"));
        // Nothing is committed yet, so the outside session counts no rows.
        assertEquals(0, count());
        tm.rollback();
        assertEquals(0, count());

        tm.begin();
        insert(sample, "a");
        insert(sample, "b");
        tm.commit();
        assertEquals(2, count());
        // After the commit the thread is no longer in a transaction.
        assertEquals(Status.STATUS_NO_TRANSACTION, tm.getStatus());
    }

    @Test
    public void rollbackOnlyMakesCommitRollBack() throws Exception {
        tm.begin();
        insert(sample, "a");
        // Once the transaction is marked rollback-only, commit rolls back and throws
        // RollbackException, and the thread's transaction is cleared.
        tm.setRollbackOnly();
        try {
            tm.commit();
            fail("a rollback-only transaction committed");
        } catch (RollbackException expected) {
        }
        assertEquals(0, count());
        assertNull(tm.getTransaction());
    }

    @Test
    public void suspendedTransactionKeepsItsConnection() throws Exception {
        // A maximum of 2 covers the connection the suspended transaction holds plus one more.
        DataSource ds = pool("txheld", 2);
        tm.begin();
        Object held = insert(ds, "one");
        Transaction first = tm.suspend();
        assertNull(tm.getTransaction());

        // outside any transaction: another connection, committing on its own
        Object outside = insert(ds, "out");
        // The suspended transaction still holds its connection, so the pool hands out a different
        // one.
        assertFalse(held.equals(outside));
        // Only "out" is committed; "one" waits in the suspended transaction.
        assertEquals(1, sql("txheld", "SELECT COUNT(*) FROM tx_item"));

        tm.begin();
        // A transaction begun while the first is suspended also gets a connection other than the
        // held one.
        assertFalse(held.equals(insert(ds, "two")));
        tm.commit();

        tm.resume(first);
        // After resume, the held connection serves the first transaction again.
        assertEquals(held, insert(ds, "three"));
        tm.rollback();
        // The rollback removes "one" and "three", which leaves the committed "out" and "two": both
        // counts are 2.
        assertEquals(2, sql("txheld", "SELECT COUNT(*) FROM tx_item WHERE name IN ('out', 'two')"));
        assertEquals(2, sql("txheld", "SELECT COUNT(*) FROM tx_item"));
    }

    @Test
    public void twoPhaseCommitOverTwoDataSources() throws Exception {
        // Work through two pools in one transaction puts two branches into the commit.
        DataSource other = pool("txother", 5);
        tm.begin();
        insert(sample, "a");
        insert(other, "b");
        tm.commit();
        assertEquals(1, count());
        assertEquals(1, sql("txother", "SELECT COUNT(*) FROM tx_item"));

        // a branch that fails to prepare rolls every branch back
        tm.begin();
        insert(sample, "c");
        // FailingResource votes rollback in prepare, so commit also rolls back the sample branch
        // and throws RollbackException.
        tm.getTransaction().enlistResource(new FailingResource());
        try {
            tm.commit();
            fail("committed although a branch failed to prepare");
        } catch (RollbackException expected) {
        }
        // Only "a" from the first transaction remains; "c" was rolled back.
        assertEquals(1, count());
    }

    @Test
    public void synchronizationsAroundCompletion() throws Exception {
        final ArrayList calls = new ArrayList();
        Synchronization sync = new Synchronization() {
            public void beforeCompletion() {
                calls.add("before");
                // Only the third beforeCompletion call vetoes. The list holds 1 entry on the first
                // call and 4 on the third, because the explicit rollback between them called only
                // afterCompletion.
                if (calls.size() > 2) {
                    throw new IllegalStateException("veto");
                }
            }

            public void afterCompletion(int status) {
                calls.add("after " + status);
            }
        };
        tm.begin();
        tm.getTransaction().registerSynchronization(sync);
        insert(sample, "a");
        tm.commit();
        // 3 is Status.STATUS_COMMITTED.
        assertEquals("[before, after 3]", calls.toString());

        tm.begin();
        tm.getTransaction().registerSynchronization(sync);
        tm.rollback();
        // The explicit rollback skips beforeCompletion and reports 4, Status.STATUS_ROLLEDBACK.
        assertEquals("[before, after 3, after 4]", calls.toString());

        // a failing beforeCompletion rolls the transaction back
        tm.begin();
        tm.getTransaction().registerSynchronization(sync);
        insert(sample, "b");
        try {
            tm.commit();
            fail("committed although beforeCompletion failed");
        } catch (RollbackException expected) {
        }
        // The veto turns the commit into a rollback: afterCompletion gets 4 and "b" is never
        // stored, so only "a" remains.
        assertEquals("[before, after 3, after 4, before, after 4]", calls.toString());
        assertEquals(1, count());
    }

    /**
     * An XA resource whose prepare always fails with XA_RBROLLBACK; its other methods do nothing,
     * so it serves only to make the transaction fail.
     */
    private static class FailingResource implements XAResource {
        public void start(Xid xid, int flags) {
        }

        public void end(Xid xid, int flags) {
        }

        public int prepare(Xid xid) throws XAException {
            throw new XAException(XAException.XA_RBROLLBACK);
        }

        public void commit(Xid xid, boolean onePhase) {
        }

        public void rollback(Xid xid) {
        }

        public void forget(Xid xid) {
        }

        public Xid[] recover(int flag) {
            return new Xid[0];
        }

        public boolean isSameRM(XAResource xares) {
            return xares == this;
        }

        public int getTransactionTimeout() {
            return 0;
        }

        public boolean setTransactionTimeout(int seconds) {
            return false;
        }
    }
}
