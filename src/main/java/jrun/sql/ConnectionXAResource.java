package jrun.sql;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

/**
 * The XA resource of a pooled connection. It is active while a transaction branch runs on the
 * connection; a pool does not hand out a connection whose resource is active. The branch work
 * (start, end, prepare, commit, rollback) is not written yet: each throws XAER_RMERR.
 */
public class ConnectionXAResource implements XAResource {

    private JRunConnection jcon;
    private JRunDataSource dataSource;
    private boolean active = false;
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

    public void start(Xid xid, int flags) throws XAException {
        throw new XAException(XAException.XAER_RMERR);
    }

    public void end(Xid xid, int flags) throws XAException {
        throw new XAException(XAException.XAER_RMERR);
    }

    public int prepare(Xid xid) throws XAException {
        throw new XAException(XAException.XAER_RMERR);
    }

    public void commit(Xid xid, boolean onePhase) throws XAException {
        throw new XAException(XAException.XAER_RMERR);
    }

    public void rollback(Xid xid) throws XAException {
        throw new XAException(XAException.XAER_RMERR);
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
