/*
 * Tests TyrexTransactionManager with one transaction at a time per thread. begin, suspend, resume,
 * commit and rollback change which transaction is current on the thread. Finished transactions can
 * no longer be found by Xid, resumed or marked rollback-only. A timeout set before begin makes a
 * later commit roll back instead.
 */
package solberel.tyrex.tm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import javax.transaction.InvalidTransactionException;
import javax.transaction.NotSupportedException;
import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.Transaction;

import org.junit.Test;

public class TyrexTransactionManagerTest {

    /**
     * A new manager for each test, because JUnit creates a new instance per test.
     */
    private TyrexTransactionManager tm = new TyrexTransactionManager();

    @Test
    public void transactionFoundByXidAndMadeCurrent() throws Exception {
        tm.begin();
        // Suspending detaches the first transaction so that a second one can begin on the same
        // thread.
        TyrexTransaction first = (TyrexTransaction) tm.suspend();
        tm.begin();
        Transaction second = tm.getTransaction();
        assertSame(first, tm.getTransaction(first.getXid()));

        // makeCurrentTransactionIfNecessary installs first and returns the transaction it
        // displaced. When first is already current it returns null.
        assertSame(second, first.makeCurrentTransactionIfNecessary());
        assertSame(first, tm.getTransaction());
        assertNull(first.makeCurrentTransactionIfNecessary());
        tm.commit();
        // After commit, the Xid no longer finds the transaction.
        assertNull(tm.getTransaction(first.getXid()));
        assertEquals(Status.STATUS_COMMITTED, first.getStatus());
        assertEquals(Status.STATUS_ACTIVE, second.getStatus());
        // Rolled back so the second transaction is not left active.
        second.rollback();
    }

    @Test
    public void misuseIsRefused() throws Exception {
        try {
            tm.commit();
            fail("committed without a transaction");
        } catch (IllegalStateException expected) {
        }
        tm.begin();
        try {
            // Nested transactions are refused while one is active on the thread.
            tm.begin();
            fail("began a nested transaction");
        } catch (NotSupportedException expected) {
        }
        Transaction first = tm.getTransaction();
        try {
            tm.resume(first);
            fail("resumed while the thread has a transaction");
        } catch (IllegalStateException expected) {
        }
        tm.rollback();
        try {
            // After rollback, first is finished and can be neither resumed nor marked
            // rollback-only.
            tm.resume(first);
            fail("resumed a finished transaction");
        } catch (InvalidTransactionException expected) {
        }
        try {
            first.setRollbackOnly();
            fail("marked a finished transaction");
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void timedOutTransactionRollsBack() throws Exception {
        // A one-second timeout, then a sleep of 1100 ms, so the transaction has expired before
        // commit. Commit throws RollbackException and leaves the thread with no transaction.
        tm.setTransactionTimeout(1);
        tm.begin();
        Thread.sleep(1100);
        try {
            tm.commit();
            fail("a timed-out transaction committed");
        } catch (RollbackException expected) {
        }
        assertEquals(Status.STATUS_NO_TRANSACTION, tm.getStatus());
    }
}
