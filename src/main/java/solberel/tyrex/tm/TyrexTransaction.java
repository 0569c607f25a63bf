/*
 * Coordinates one global XA transaction. enlistResource starts a numbered branch for each
 * resource, and delistResource or endBranches ends it. commit runs beforeCompletion, ends the
 * branches, then commits in one or two phases, turning each kind of failure into its own
 * exception. Every outcome passes through complete, which tells the manager and runs
 * afterCompletion. Public state changes are synchronized on the transaction, and only ACTIVE or
 * MARKED_ROLLBACK transactions accept calls.
 */
package solberel.tyrex.tm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.Synchronization;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import solberel.kernel.JRun;
import solberel.util.RB;

/**
 * One global transaction. Each enlisted resource works on its own branch (the global id with a
 * branch number of its own); commit is one-phase for a single resource and two-phase otherwise.
 */
public class TyrexTransaction implements Transaction {

    /**
     * Every Xid built here reports this format, and XidImpl.equals requires it.
     */
    private static final int FORMAT_ID = 0x534C4252;
    /**
     * Last global id handed out, shared by all transactions and guarded by the class lock of
     * nextGlobalId.
     */
    private static long lastId;

    private TyrexTransactionManager manager;
    private Xid xid;
    private int status = Status.STATUS_ACTIVE;
    /**
     * Absolute time in milliseconds, or 0 for no timeout; it is checked only at commit.
     */
    private long deadline;
    // maps each enlisted XAResource to its branch Xid, in enlistment order
    private LinkedHashMap branches = new LinkedHashMap();
    // resources whose branch has been ended
    private HashSet ended = new HashSet();
    private ArrayList synchronizations = new ArrayList();

    TyrexTransaction(TyrexTransactionManager manager, int timeout) {
        this.manager = manager;
        // The global Xid has an empty branch qualifier; branch Xids reuse its global id bytes.
        this.xid = new XidImpl(nextGlobalId(), new byte[0]);
        // Seconds become milliseconds in long arithmetic: timeout 30 at time T gives T + 30000;
        // zero or negative means none.
        this.deadline = timeout > 0 ? System.currentTimeMillis() + timeout * 1000L : 0;
    }

    private static synchronized byte[] nextGlobalId() {
        // Ids strictly increase even within one millisecond or when the clock goes back: lastId
        // 1000 at time 1000 gives 1001.
        long id = Math.max(lastId + 1, System.currentTimeMillis());
        lastId = id;
        // Example: "1001@" plus the server name; a null name gives "1001@null".
        String gtrid = id + "@" + JRun.getServerName();
        // Truncation keeps the leading characters, so the counter part survives and the end of the
        // server name is cut.
        if (gtrid.length() > Xid.MAXGTRIDSIZE) {
            gtrid = gtrid.substring(0, Xid.MAXGTRIDSIZE);
        }
        return gtrid.getBytes();
    }

    /**
     * The global Xid of this transaction (its branch qualifier is empty).
     */
    public Xid getXid() {
        return xid;
    }

    public synchronized int getStatus() {
        return status;
    }

    /**
     * Makes this the calling thread's transaction. Returns the transaction it replaced, or null
     * when this one was already current or the thread had none.
     */
    public Transaction makeCurrentTransactionIfNecessary() {
        Transaction old = manager.associate(this);
        // A transaction already current maps to null, so a non-null result is always a different
        // transaction.
        return old == this ? null : old;
    }

    /**
     * Starts a new branch on the resource. A resource already enlisted keeps its branch. A
     * transaction marked for rollback still takes resources, so that their work is undone with it.
     */
    public synchronized boolean enlistResource(XAResource xares)
        throws RollbackException, IllegalStateException, SystemException {
        // A transaction marked for rollback passes this check.
        checkActive();
        if (branches.containsKey(xares)) {
            return true;
        }
        // Qualifiers count from 1: the first resource gets "1", the second "2". Entries are never
        // removed, so qualifiers stay distinct within the transaction.
        byte[] bqual = String.valueOf(branches.size() + 1).getBytes();
        Xid branch = new XidImpl(xid.getGlobalTransactionId(), bqual);
        try {
            // TMNOFLAGS starts a fresh branch rather than joining or resuming one.
            xares.start(branch, XAResource.TMNOFLAGS);
        } catch (XAException e) {
            // The resource is recorded only after start succeeds, so a failed start leaves it out
            // of commit and rollback.
            throw systemException("TyrexTransaction.enlistFailed", e);
        }
        branches.put(xares, branch);
        return true;
    }

    public synchronized boolean delistResource(XAResource xares, int flag)
        throws IllegalStateException, SystemException {
        checkActive();
        Xid branch = (Xid) branches.get(xares);
        // A resource can be ended only once; a second delist, or one after commit ended it,
        // throws.
        if (branch == null || ended.contains(xares)) {
            throw new IllegalStateException(RB.getString(this, "TyrexTransaction.notEnlisted", xid));
        }
        // Recorded as ended before end is called, so a failed end is not retried by endBranches.
        ended.add(xares);
        try {
            xares.end(branch, flag);
        } catch (XAException e) {
            // A failed end marks the transaction for rollback and reports false instead of
            // throwing.
            status = Status.STATUS_MARKED_ROLLBACK;
            return false;
        }
        // TMFAIL dooms the whole transaction; other flags leave its status as it is.
        if (flag == XAResource.TMFAIL) {
            status = Status.STATUS_MARKED_ROLLBACK;
        }
        return true;
    }

    public synchronized void registerSynchronization(Synchronization sync)
        throws RollbackException, IllegalStateException, SystemException {
        // Checked before checkActive so that a doomed transaction reports RollbackException rather
        // than IllegalStateException.
        if (status == Status.STATUS_MARKED_ROLLBACK) {
            throw new RollbackException(RB.getString(this, "TyrexTransaction.markedRollback", xid));
        }
        checkActive();
        synchronizations.add(sync);
    }

    public synchronized void setRollbackOnly() throws IllegalStateException, SystemException {
        checkActive();
        status = Status.STATUS_MARKED_ROLLBACK;
    }

    /**
     * Runs the synchronizations' beforeCompletion, then commits the branches: in one phase when
     * there is one, otherwise prepares them all and commits those that did not vote read-only.
     * Any failure before the commit phase rolls every branch back.
     */
    public synchronized void commit() throws RollbackException, HeuristicMixedException,
        HeuristicRollbackException, SecurityException, IllegalStateException, SystemException {
        checkActive();
        // Past the deadline, the beforeCompletion loop is skipped and the branches are rolled back
        // below.
        if (deadline > 0 && System.currentTimeMillis() > deadline) {
            status = Status.STATUS_MARKED_ROLLBACK;
        }
        // The loop stops at the first synchronization that throws a RuntimeException; later ones
        // get no beforeCompletion.
        for (int i = 0; i < synchronizations.size() && status == Status.STATUS_ACTIVE; i++) {
            try {
                ((Synchronization) synchronizations.get(i)).beforeCompletion();
            } catch (RuntimeException e) {
                JRun.getLogger().logError(e);
                status = Status.STATUS_MARKED_ROLLBACK;
            }
        }
        if (status == Status.STATUS_ACTIVE) {
            // A failed end marks the transaction for rollback, which the next check catches.
            endBranches(XAResource.TMSUCCESS);
        }
        if (status == Status.STATUS_MARKED_ROLLBACK) {
            // If a rollback itself fails, rollbackBranches throws SystemException in place of this
            // RollbackException.
            rollbackBranches();
            throw new RollbackException(RB.getString(this, "TyrexTransaction.rolledBack", xid));
        }

        HashSet readOnly = new HashSet();
        // With no branches, onePhase is false, both loops are empty and the result is COMMITTED.
        boolean onePhase = branches.size() == 1;
        if (!onePhase) {
            status = Status.STATUS_PREPARING;
            for (Iterator iter = branches.entrySet().iterator(); iter.hasNext();) {
                Map.Entry entry = (Map.Entry) iter.next();
                try {
                    // Read-only branches are finished after prepare and are skipped in the commit
                    // loop.
                    if (((XAResource) entry.getKey()).prepare((Xid) entry.getValue()) == XAResource.XA_RDONLY) {
                        readOnly.add(entry.getKey());
                    }
                } catch (XAException e) {
                    JRun.getLogger().logError(e);
                    status = Status.STATUS_MARKED_ROLLBACK;
                    // Stops at the first failed prepare; every branch, including those already
                    // prepared, is rolled back.
                    break;
                }
            }
            if (status == Status.STATUS_MARKED_ROLLBACK) {
                rollbackBranches();
                throw new RollbackException(RB.getString(this, "TyrexTransaction.rolledBack", xid));
            }
            status = Status.STATUS_PREPARED;
        }

        status = Status.STATUS_COMMITTING;
        int committed = 0;
        XAException failure = null;
        // Commit goes on past failures; failure keeps the last one and committed counts the
        // successes.
        for (Iterator iter = branches.entrySet().iterator(); iter.hasNext();) {
            Map.Entry entry = (Map.Entry) iter.next();
            if (readOnly.contains(entry.getKey())) {
                continue;
            }
            try {
                ((XAResource) entry.getKey()).commit((Xid) entry.getValue(), onePhase);
                committed++;
            } catch (XAException e) {
                JRun.getLogger().logError(e);
                failure = e;
            }
        }
        // Example: two branches, the first commits and the second fails, so committed is 1 and
        // HeuristicMixedException follows. A single branch failing with an XA_RB* code gives
        // RollbackException; a failure with nothing committed gives HeuristicRollbackException.
        if (failure == null) {
            complete(Status.STATUS_COMMITTED);
        } else if (onePhase && failure.errorCode >= XAException.XA_RBBASE
                   && failure.errorCode <= XAException.XA_RBEND) {
            complete(Status.STATUS_ROLLEDBACK);
            throw new RollbackException(RB.getString(this, "TyrexTransaction.rolledBack", xid));
        } else if (committed > 0) {
            complete(Status.STATUS_UNKNOWN);
            throw new HeuristicMixedException(RB.getString(this, "TyrexTransaction.heuristicMixed", xid));
        } else {
            complete(Status.STATUS_UNKNOWN);
            throw new HeuristicRollbackException(RB.getString(this, "TyrexTransaction.heuristicRollback", xid));
        }
    }

    public synchronized void rollback() throws IllegalStateException, SystemException {
        checkActive();
        // Only branches not ended yet are ended with TMFAIL; a status set by a failed end is
        // overwritten by rollbackBranches.
        endBranches(XAResource.TMFAIL);
        rollbackBranches();
    }

    public String toString() {
        return "TyrexTransaction: [" + xid + "]";
    }

    private void checkActive() {
        // Once preparing, committing or completed, every checked call throws.
        if (status != Status.STATUS_ACTIVE && status != Status.STATUS_MARKED_ROLLBACK) {
            throw new IllegalStateException(RB.getString(this, "TyrexTransaction.notActive", xid));
        }
    }

    private void endBranches(int flag) {
        for (Iterator iter = branches.entrySet().iterator(); iter.hasNext();) {
            Map.Entry entry = (Map.Entry) iter.next();
            // HashSet.add returns false for a resource already present, so each branch is ended at
            // most once, even when this end fails.
            if (ended.add(entry.getKey())) {
                try {
                    ((XAResource) entry.getKey()).end((Xid) entry.getValue(), flag);
                } catch (XAException e) {
                    JRun.getLogger().logError(e);
                    status = Status.STATUS_MARKED_ROLLBACK;
                }
            }
        }
    }

    private void rollbackBranches() throws SystemException {
        status = Status.STATUS_ROLLING_BACK;
        XAException failure = null;
        // Rollback goes on past failures; the SystemException comes only after complete, so the
        // manager and the synchronizations still learn the outcome.
        for (Iterator iter = branches.entrySet().iterator(); iter.hasNext();) {
            Map.Entry entry = (Map.Entry) iter.next();
            try {
                ((XAResource) entry.getKey()).rollback((Xid) entry.getValue());
            } catch (XAException e) {
                JRun.getLogger().logError(e);
                failure = e;
            }
        }
        complete(Status.STATUS_ROLLEDBACK);
        if (failure != null) {
            throw systemException("TyrexTransaction.rollbackFailed", failure);
        }
    }

    /**
     * Sets the final status, lets the manager forget this transaction and runs the
     * synchronizations' afterCompletion.
     */
    private void complete(int finalStatus) {
        status = finalStatus;
        manager.completed(this);
        for (int i = 0; i < synchronizations.size(); i++) {
            // A failing afterCompletion is logged and neither stops the others nor changes the
            // status.
            try {
                ((Synchronization) synchronizations.get(i)).afterCompletion(finalStatus);
            } catch (RuntimeException e) {
                JRun.getLogger().logError(e);
            }
        }
    }

    private SystemException systemException(String key, XAException cause) {
        // The message takes the Xid and the XA error code; the XAException is kept as the cause.
        SystemException e = new SystemException(RB.getString(this, key, xid, String.valueOf(cause.errorCode)));
        e.initCause(cause);
        return e;
    }

    /**
     * A transaction or branch id, equal to any other with the same format and bytes.
     */
    static class XidImpl implements Xid, java.io.Serializable {

        private byte[] gtrid;
        private byte[] bqual;

        XidImpl(byte[] gtrid, byte[] bqual) {
            this.gtrid = gtrid;
            this.bqual = bqual;
        }

        public int getFormatId() {
            return FORMAT_ID;
        }

        public byte[] getGlobalTransactionId() {
            // Callers get a copy, so changing the returned array leaves this Xid unchanged.
            return (byte[]) gtrid.clone();
        }

        public byte[] getBranchQualifier() {
            return (byte[]) bqual.clone();
        }

        public boolean equals(Object o) {
            if (!(o instanceof Xid)) {
                return false;
            }
            Xid other = (Xid) o;
            // Uses the other Xid's getters, so it can equal an Xid of another class with the same
            // format and bytes.
            return other.getFormatId() == FORMAT_ID
                && Arrays.equals(gtrid, other.getGlobalTransactionId())
                && Arrays.equals(bqual, other.getBranchQualifier());
        }

        public int hashCode() {
            // Built from the same arrays equals compares, so equal XidImpls have equal hash codes.
            return Arrays.hashCode(gtrid) * 31 + Arrays.hashCode(bqual);
        }

        public String toString() {
            // Prints "global/branch", for example "1001@srv/2"; the global Xid prints without the
            // slash.
            StringBuffer buf = new StringBuffer(new String(gtrid));
            if (bqual.length > 0) {
                buf.append('/').append(new String(bqual));
            }
            return buf.toString();
        }
    }
}
