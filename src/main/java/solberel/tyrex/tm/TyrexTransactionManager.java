package solberel.tyrex.tm;

import java.util.Hashtable;

import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.InvalidTransactionException;
import javax.transaction.NotSupportedException;
import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;
import javax.transaction.xa.Xid;

import solberel.util.RB;

/**
 * Transaction manager that keeps one current transaction per thread. Transactions are flat: a
 * thread that has one cannot begin another until it ends or is suspended. Every transaction that
 * has not yet completed can be found again by its global Xid.
 */
public class TyrexTransactionManager implements TransactionManager {

    private ThreadLocal current = new ThreadLocal();
    // maps global Xids to the transactions that have not completed
    private Hashtable transactions = new Hashtable();
    // timeout in seconds given to transactions begun from now on; 0 means none
    private int timeout;

    public TyrexTransactionManager() {
        super();
    }

    public void begin() throws NotSupportedException, SystemException {
        if (current.get() != null) {
            throw new NotSupportedException(RB.getString(this, "TyrexTransactionManager.nested"));
        }
        TyrexTransaction tx = new TyrexTransaction(this, timeout);
        transactions.put(tx.getXid(), tx);
        current.set(tx);
    }

    public void commit() throws RollbackException, HeuristicMixedException,
        HeuristicRollbackException, SecurityException, IllegalStateException, SystemException {
        TyrexTransaction tx = getCurrent();
        try {
            tx.commit();
        } finally {
            current.set(null);
        }
    }

    public void rollback() throws IllegalStateException, SecurityException, SystemException {
        TyrexTransaction tx = getCurrent();
        try {
            tx.rollback();
        } finally {
            current.set(null);
        }
    }

    public void setRollbackOnly() throws IllegalStateException, SystemException {
        getCurrent().setRollbackOnly();
    }

    public int getStatus() throws SystemException {
        Transaction tx = (Transaction) current.get();
        if (tx == null) {
            return Status.STATUS_NO_TRANSACTION;
        }
        return tx.getStatus();
    }

    public Transaction getTransaction() throws SystemException {
        return (Transaction) current.get();
    }

    /**
     * The transaction that has not yet completed under this global Xid, or null.
     */
    public Transaction getTransaction(Xid xid) {
        if (xid == null) {
            return null;
        }
        return (Transaction) transactions.get(xid);
    }

    /**
     * Detaches the thread's transaction, which stays open and holds its resources until it is
     * resumed, on this or another thread, and ended.
     */
    public Transaction suspend() throws SystemException {
        Transaction tx = (Transaction) current.get();
        current.set(null);
        return tx;
    }

    public void resume(Transaction tx) throws InvalidTransactionException,
        IllegalStateException, SystemException {
        if (current.get() != null) {
            throw new IllegalStateException(RB.getString(this, "TyrexTransactionManager.alreadyAssociated"));
        }
        if (tx == null || !(tx instanceof TyrexTransaction)
            || transactions.get(((TyrexTransaction) tx).getXid()) != tx) {
            throw new InvalidTransactionException(RB.getString(this, "TyrexTransactionManager.invalidTransaction", tx));
        }
        current.set(tx);
    }

    public void setTransactionTimeout(int seconds) throws SystemException {
        if (seconds < 0) {
            throw new SystemException(RB.getString(this, "TyrexTransactionManager.badTimeout", String.valueOf(seconds)));
        }
        timeout = seconds;
    }

    private TyrexTransaction getCurrent() {
        TyrexTransaction tx = (TyrexTransaction) current.get();
        if (tx == null) {
            throw new IllegalStateException(RB.getString(this, "TyrexTransactionManager.noTransaction"));
        }
        return tx;
    }

    /**
     * Makes tx the calling thread's transaction and returns the one it had before.
     */
    Transaction associate(Transaction tx) {
        Transaction old = (Transaction) current.get();
        current.set(tx);
        return old;
    }

    /**
     * Called when tx has completed: it can no longer be found by its Xid, and the calling thread
     * no longer has it.
     */
    void completed(TyrexTransaction tx) {
        transactions.remove(tx.getXid());
        if (current.get() == tx) {
            current.set(null);
        }
    }
}
