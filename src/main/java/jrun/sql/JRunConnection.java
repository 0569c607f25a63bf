package jrun.sql;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;

import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.StatementEventListener;
import javax.sql.XAConnection;
import javax.transaction.xa.XAResource;

import jrun.sql.pool.JDBCPool;

/**
 * A pooled physical connection. Callers get handles to it; when the last open handle closes, its
 * listeners (the pool) hear connectionClosed, and an SQLException met through it is told to them as
 * connectionErrorOccurred.
 */
public class JRunConnection implements XAConnection {

    private Connection physical;
    private JDBCPool pool;
    private ArrayList listeners = new ArrayList();
    private ArrayList openStatements = new ArrayList();
    private String username;
    private String password;
    private boolean connectionError = false;
    private int openHandles = 0;
    private ConnectionXAResource xaResource;

    public JRunConnection(Connection physical, JDBCPool pool) {
        this.physical = physical;
        this.pool = pool;
    }

    public Connection getPhysicalConnection() {
        return physical;
    }

    public JDBCPool getPool() {
        return pool;
    }

    /**
     * A new handle to this connection.
     */
    public Connection getConnection() throws SQLException {
        return new JRunConnectionHandle(this);
    }

    public synchronized XAResource getXAResource() throws SQLException {
        if (xaResource == null) {
            xaResource = new ConnectionXAResource(this);
        }
        return xaResource;
    }

    synchronized void handleOpened() {
        openHandles++;
    }

    /**
     * Called when a handle closes: the listeners hear connectionClosed.
     */
    void handleClosed() {
        synchronized (this) {
            openHandles--;
        }
        ConnectionEvent event = new ConnectionEvent(this);
        Object[] l = listenersCopy();
        for (int i = 0; i < l.length; i++) {
            ((ConnectionEventListener) l[i]).connectionClosed(event);
        }
    }

    /**
     * Tells the listeners of an SQLException met on this connection, and hands it back.
     */
    SQLException connectionError(SQLException e) {
        ConnectionEvent event = new ConnectionEvent(this, e);
        Object[] l = listenersCopy();
        for (int i = 0; i < l.length; i++) {
            ((ConnectionEventListener) l[i]).connectionErrorOccurred(event);
        }
        return e;
    }

    private synchronized Object[] listenersCopy() {
        return listeners.toArray();
    }

    /**
     * Makes the connection ready for its next user: closes the statements left open and, outside a
     * transaction, rolls back unfinished work and turns auto-commit on again. False while another
     * handle to it is still open, so that it stays checked out.
     */
    public boolean clean() {
        synchronized (this) {
            if (openHandles > 0) {
                return false;
            }
        }
        Object[] statements;
        synchronized (openStatements) {
            statements = openStatements.toArray();
        }
        for (int i = 0; i < statements.length; i++) {
            try {
                ((JRunStatement) statements[i]).close();
            } catch (SQLException e) {
            }
        }
        if (connectionError) {
            return true;
        }
        try {
            if (!(xaResource != null && xaResource.isActive()) && !physical.getAutoCommit()) {
                physical.rollback();
                physical.setAutoCommit(true);
            }
            physical.clearWarnings();
        } catch (SQLException e) {
            // Left for validation to drop at its next checkout.
            try {
                physical.close();
            } catch (SQLException ignored) {
            }
        }
        return true;
    }

    void addOpenStatement(JRunStatement s) {
        synchronized (openStatements) {
            openStatements.add(s);
        }
    }

    public void removeOpenStatement(JRunStatement s) {
        synchronized (openStatements) {
            openStatements.remove(s);
        }
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public boolean isConnectionError() {
        return connectionError;
    }

    public void setConnectionError(boolean connectionError) {
        this.connectionError = connectionError;
    }

    /**
     * Closes the physical connection, dropping the pool's statements prepared on it.
     */
    public void close() throws SQLException {
        try {
            pool.cleanPooledStatements(physical);
        } finally {
            physical.close();
        }
    }

    public synchronized void addConnectionEventListener(ConnectionEventListener listener) {
        listeners.add(listener);
    }

    public synchronized void removeConnectionEventListener(ConnectionEventListener listener) {
        listeners.remove(listener);
    }

    public void addStatementEventListener(StatementEventListener listener) {
    }

    public void removeStatementEventListener(StatementEventListener listener) {
    }
}
