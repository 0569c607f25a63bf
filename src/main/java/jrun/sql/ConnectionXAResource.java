package jrun.sql;

import java.sql.Connection;
import java.sql.SQLException;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

/**
 * The XA resource of a pooled connection. It is active while a transaction branch runs on the
 * connection; a pool does not hand out a connection whose resource is active. The branch is a
 * local transaction of the physical connection, so prepare can only vote yes.
 */
public class ConnectionXAResource implements XAResource {

    private JRunConnection jcon;
    private JRunDataSource dataSource;
    private boolean active = false;
    // the branch running on the connection while active
    private Xid xid;
    private int timeout = 0;

    public ConnectionXAResource(JRunConnection jcon) {
        this.jcon = jcon;
    }

    public JRunConnection getJRunConnection() {
        return jcon;
    }

    public void setJRunDataSource(JRunDataSource dataSource) {
        this.dataSource = dataSource;
    }

    public boolean isActive() {
        return active;
    }

    /**
     * Begins the branch: the physical connection leaves auto-commit until the branch commits or
     * rolls back, and the data source hears of the branch. Joining or resuming the branch already
     * running here does nothing more.
     */
    public void start(Xid xid, int flags) throws XAException {
        if (flags == TMJOIN || flags == TMRESUME) {
            checkBranch(xid);
            return;
        }
        synchronized (this) {
            if (active) {
                throw new XAException(XAException.XAER_PROTO);
            }
            try {
                jcon.getPhysicalConnection().setAutoCommit(false);
            } catch (SQLException e) {
                throw xaException(XAException.XAER_RMERR, e);
            }
            this.xid = xid;
            active = true;
        }
        if (dataSource != null) {
            dataSource.registerTransaction(this, xid);
        }
    }

    /**
     * The work stays on the connection until commit or rollback.
     */
    public void end(Xid xid, int flags) throws XAException {
        checkBranch(xid);
    }

    public int prepare(Xid xid) throws XAException {
        checkBranch(xid);
        return XA_OK;
    }

    /**
     * A failed commit is rolled back and reported as such.
     */
    public void commit(Xid xid, boolean onePhase) throws XAException {
        checkBranch(xid);
        Connection con = jcon.getPhysicalConnection();
        try {
            con.commit();
        } catch (SQLException e) {
            try {
                con.rollback();
            } catch (SQLException ignored) {
            }
            throw xaException(XAException.XA_RBROLLBACK, e);
        } finally {
            finish(XAResource.TMSUCCESS);
        }
    }

    public void rollback(Xid xid) throws XAException {
        checkBranch(xid);
        try {
            jcon.getPhysicalConnection().rollback();
        } catch (SQLException e) {
            throw xaException(XAException.XAER_RMERR, e);
        } finally {
            finish(XAResource.TMFAIL);
        }
    }

    private synchronized void checkBranch(Xid xid) throws XAException {
        if (!active || !this.xid.equals(xid)) {
            throw new XAException(XAException.XAER_NOTA);
        }
    }

    /**
     * Ends the branch: auto-commit comes back, the data source forgets the branch and the pool may
     * hand the connection out again.
     */
    private void finish(int flag) {
        Xid branch;
        synchronized (this) {
            branch = xid;
            try {
                jcon.getPhysicalConnection().setAutoCommit(true);
            } catch (SQLException e) {
                // Left for validation to drop at its next checkout.
                try {
                    jcon.getPhysicalConnection().close();
                } catch (SQLException ignored) {
                }
            }
            xid = null;
            active = false;
        }
        if (dataSource != null) {
            dataSource.deregisterTransaction(this, branch, flag);
        }
    }

    private XAException xaException(int errorCode, SQLException cause) {
        XAException e = new XAException(errorCode);
        e.initCause(cause);
        return e;
    }

    public void forget(Xid xid) throws XAException {
    }

    public Xid[] recover(int flag) throws XAException {
        return new Xid[0];
    }

    public boolean isSameRM(XAResource xares) throws XAException {
        return xares == this;
    }

    public int getTransactionTimeout() throws XAException {
        return timeout;
    }

    public boolean setTransactionTimeout(int seconds) throws XAException {
        timeout = seconds;
        return true;
    }
}
