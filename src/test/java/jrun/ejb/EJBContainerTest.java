/*
 * Starts the server on a root under target/ with one EJB module and calls session beans through
 * their local and remote homes, inside and outside a caller transaction. Each bean method records
 * the transaction active while it runs in the static field last and returns it. The tests compare
 * that transaction with the caller's, check its status, and check which exception the caller gets.
 * The shared static fields enlist and events let a test put an XA resource into the bean's
 * transaction and record the callbacks of a synchronized bean. One server and one bean of each
 * home are created in start and used by every test.
 */
package jrun.ejb;

import static org.junit.Assert.*;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.EJBHome;
import javax.ejb.EJBLocalHome;
import javax.ejb.EJBLocalObject;
import javax.ejb.EJBObject;
import javax.ejb.NoSuchObjectLocalException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import javax.ejb.SessionSynchronization;
import javax.ejb.TransactionRequiredLocalException;
import javax.ejb.TransactionRolledbackLocalException;
import javax.naming.InitialContext;
import javax.transaction.Status;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;
import javax.transaction.TransactionRequiredException;
import javax.transaction.TransactionRolledbackException;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import solberel.kernel.JRun;

/**
 * Starts the server on a root under target/ that holds one EJB module (its descriptor from the
 * test resources, its classes those below) and calls the beans through their homes.
 */
public class EJBContainerTest {

    /**
     * Each method is named for a transaction attribute; the attribute itself comes from
     * ejb-jar.xml, and the assertions show which one each method gets.
     */
    public interface Calls {
        Transaction notSupported() throws Exception;
        Transaction required() throws Exception;
        Transaction supports() throws Exception;
        Transaction requiresNew() throws Exception;
        Transaction mandatory() throws Exception;
        Transaction never() throws Exception;
        void fail(boolean system) throws Exception;
    }
    public interface Tx extends EJBObject, Calls {}
    public interface TxLocal extends EJBLocalObject, Calls {}
    public interface TxHome extends EJBHome {
        Tx create() throws CreateException, RemoteException;
    }
    public interface TxLocalHome extends EJBLocalHome {
        TxLocal create() throws CreateException;
    }

    /**
     * Written by every bean call, so a test can read the status of a transaction after the call
     * has returned.
     */
    static Transaction last;
    /**
     * The order in which SyncBean callbacks and ejbRemove ran, compared as one string in
     * statefulBeanGetsSessionSynchronization.
     */
    static List events = new ArrayList();
    /**
     * When not null, it is enlisted in the current transaction on every bean call, and
     * failedCommitReachesTheCaller resets it to null when it finishes.
     */
    static XAResource enlist;

    public static class TxBean implements SessionBean, Calls {
        public void ejbCreate() {}
        public void setSessionContext(SessionContext context) {}
        public void ejbRemove() { events.add("ejbRemove"); }
        public void ejbActivate() {}
        public void ejbPassivate() {}
        /**
         * Looks up the transaction manager on each call and returns the transaction bound to the
         * calling thread, which is null when the method runs without one.
         */
        Transaction current() throws Exception {
            last = ((TransactionManager) new InitialContext().lookup("TransactionManager")).getTransaction();
            // If no transaction is bound while enlist is set, last is null and this call throws
            // NullPointerException.
            if (enlist != null)
                last.enlistResource(enlist);
            return last;
        }
        public Transaction notSupported() throws Exception { return current(); }
        public Transaction required() throws Exception { return current(); }
        public Transaction supports() throws Exception { return current(); }
        public Transaction requiresNew() throws Exception { return current(); }
        public Transaction mandatory() throws Exception { return current(); }
        public Transaction never() throws Exception { return current(); }
        /**
         * Records the transaction first, so a test can check last after the failure. A true
         * argument throws a runtime (system) exception, and false throws a checked (application)
         * exception.
         */
        public void fail(boolean system) throws Exception {
            current();
            if (system)
                throw new IllegalStateException("system");
            throw new Exception("application");
        }
    }

    /**
     * The same methods as TxBean, plus the three synchronization callbacks, each of which records
     * its own event.
     */
    public static class SyncBean extends TxBean implements SessionSynchronization {
        public void afterBegin() { events.add("afterBegin"); }
        public void beforeCompletion() { events.add("beforeCompletion"); }
        public void afterCompletion(boolean committed) { events.add("afterCompletion " + committed); }
    }

    static TransactionManager tm;
    static TxLocal local;
    static Tx remote;

    @BeforeClass
    public static void start() throws Exception {
        File root = new File("target/ejb-server");
        new File(root, "SERVER-INF").mkdirs();
        new File(root, "module/META-INF").mkdirs();
        File[] settings = new File("servers/default/SERVER-INF").listFiles();
        for (int i = 0; i < settings.length; i++)
            Files.copy(settings[i].toPath(), new File(root, "SERVER-INF/" + settings[i].getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        InputStream in = EJBContainerTest.class.getResourceAsStream("ejb-jar.xml");
        Files.copy(in, new File(root, "module/META-INF/ejb-jar.xml").toPath(), StandardCopyOption.REPLACE_EXISTING);
        in.close();
        JRun.shutdown();
        JRun.start(root);
        InitialContext ctx = new InitialContext();
        tm = (TransactionManager) ctx.lookup("TransactionManager");
        // ejb/Tx and local/ejb/Tx are the JNDI names of the remote and local homes, and the two
        // beans made here serve every test.
        remote = ((TxHome) ctx.lookup("ejb/Tx")).create();
        local = ((TxLocalHome) ctx.lookup("local/ejb/Tx")).create();
    }

    @AfterClass
    public static void stop() {
        JRun.shutdown();
    }

    @Test
    public void attributesWithoutCallerTransaction() throws Exception {
        // Without a caller transaction, notSupported, supports and never run with none. Required
        // and requiresNew each start one, which is committed by the time the call returns.
        assertNull(local.notSupported());
        assertEquals(Status.STATUS_COMMITTED, remote.required().getStatus());
        assertNull(local.supports());
        assertEquals(Status.STATUS_COMMITTED, local.requiresNew().getStatus());
        assertNull(local.never());
        try {
            // Mandatory without a caller transaction throws TransactionRequiredLocalException
            // through the local interface and TransactionRequiredException through the remote one.
            local.mandatory();
            fail();
        } catch (TransactionRequiredLocalException expected) {
        }
        try {
            remote.mandatory();
            fail();
        } catch (TransactionRequiredException expected) {
        }
        // No call may leave a transaction bound to the test thread.
        assertNull(tm.getTransaction());
    }

    @Test
    public void attributesInCallerTransaction() throws Exception {
        tm.begin();
        Transaction caller = tm.getTransaction();
        try {
            // In the caller's transaction, notSupported runs with none, while required, supports
            // and mandatory run in the caller's own transaction.
            assertNull(local.notSupported());
            assertSame(caller, local.required());
            assertSame(caller, remote.supports());
            Transaction inner = local.requiresNew();
            // RequiresNew runs in a new transaction, which is committed on return while the
            // caller's stays active.
            assertNotSame(caller, inner);
            assertEquals(Status.STATUS_COMMITTED, inner.getStatus());
            assertSame(caller, local.mandatory());
            try {
                // Never inside a transaction fails with EJBException locally and with
                // RemoteException remotely.
                local.never();
                fail();
            } catch (EJBException expected) {
            }
            try {
                remote.never();
                fail();
            } catch (RemoteException expected) {
            }
            assertSame(caller, tm.getTransaction());
            assertEquals(Status.STATUS_ACTIVE, caller.getStatus());
        } finally {
            // Rolled back in finally, so the test thread does not keep the transaction after a
            // failed assertion.
            tm.rollback();
        }
    }

    @Test
    public void callLeavesNoTransactionBoundToTheThread() throws Exception {
        tm.begin();
        Transaction caller = tm.getTransaction();
        // Supports called while the caller's transaction is active runs in that transaction.
        assertSame(caller, local.supports());
        // After suspend, the thread has no transaction, so supports runs with none and the call
        // binds none either.
        tm.suspend();
        try {
            assertNull(local.supports());
            assertNull(tm.getTransaction());
        } finally {
            // The suspended transaction is resumed before the rollback, because rollback acts on
            // the transaction bound to the thread.
            tm.resume(caller);
            tm.rollback();
        }
    }

    @Test
    public void systemExceptionRollsBackApplicationExceptionPasses() throws Exception {
        try {
            local.fail(true);
            fail();
        } catch (EJBException e) {
            // A system exception with no caller transaction reaches the local caller as a plain
            // EJBException that carries the cause. The transaction the container started for the
            // call ends rolled back.
            assertFalse(e instanceof TransactionRolledbackLocalException);
            assertTrue(e.getCausedByException() instanceof IllegalStateException);
        }
        assertEquals(Status.STATUS_ROLLEDBACK, last.getStatus());
        try {
            remote.fail(true);
            fail();
        } catch (RemoteException e) {
            // The remote caller gets a RemoteException whose detail is the original exception.
            assertTrue(e.detail instanceof IllegalStateException);
        }

        tm.begin();
        try {
            try {
                local.fail(false);
                fail();
            } catch (EJBException e) {
                // Rethrown so that an application exception wrapped in EJBException fails the
                // test; only the plain Exception is accepted.
                throw e;
            } catch (Exception e) {
                assertEquals("application", e.getMessage());
            }
            // An application exception leaves the caller's transaction active.
            assertEquals(Status.STATUS_ACTIVE, tm.getStatus());
            try {
                remote.fail(true);
                fail();
            } catch (TransactionRolledbackException expected) {
            }
            assertEquals(Status.STATUS_MARKED_ROLLBACK, tm.getStatus());
            try {
                // Locally the same case throws TransactionRolledbackLocalException, even though
                // the transaction is already marked.
                local.fail(true);
                fail();
            } catch (TransactionRolledbackLocalException expected) {
            }
        } finally {
            tm.rollback();
        }
    }

    @Test
    public void failedCommitReachesTheCaller() throws Exception {
        enlist = (XAResource) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { XAResource.class },
                new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) throws Exception {
                        // Commit throws XAException with XAER_RMERR, so the commit of any
                        // transaction this resource joins fails.
                        if (method.getName().equals("commit"))
                            throw new XAException(XAException.XAER_RMERR);
                        // Methods with an int result return 0, and all others return null.
                        return method.getReturnType() == int.class ? (Object) Integer.valueOf(0) : null;
                    }
                });
        try {
            try {
                // Required and requiresNew start their own transaction here. The failed commit at
                // the end of the call reaches the caller as EJBException locally and
                // RemoteException remotely.
                local.required();
                fail();
            } catch (EJBException expected) {
            }
            try {
                remote.requiresNew();
                fail();
            } catch (RemoteException expected) {
            }
        } finally {
            enlist = null;
        }
        // Even after a failed commit, no transaction stays bound to the thread.
        assertNull(tm.getTransaction());
    }

    @Test
    public void statefulBeanGetsSessionSynchronization() throws Exception {
        // A separate bean bound as Sync, created here because it records events and is removed by
        // this test.
        TxLocal sync = ((TxLocalHome) new InitialContext().lookup("Sync")).create();
        events.clear();
        sync.required();
        try {
            sync.fail(true);
            fail();
        } catch (EJBException expected) {
        }
        sync.remove();
        // The required call gives afterBegin, beforeCompletion and afterCompletion true. The
        // failed call gives afterBegin and afterCompletion false, with no beforeCompletion. The
        // remove gives afterBegin, ejbRemove, beforeCompletion and afterCompletion true, so the
        // remove runs in its own committed transaction.
        assertEquals("[afterBegin, beforeCompletion, afterCompletion true, afterBegin, afterCompletion false, "
                + "afterBegin, ejbRemove, beforeCompletion, afterCompletion true]", events.toString());
        try {
            // A call on the removed bean throws NoSuchObjectLocalException.
            sync.required();
            fail();
        } catch (NoSuchObjectLocalException expected) {
        }
    }
}
