/*
 * Exposes a named connection pool as a JDBC DataSource that also answers the pooled and XA data
 * source interfaces, and can be bound in JNDI and rebuilt from it. Connections come from the
 * JDBCManager pool named by poolName. When the calling thread has an active transaction, the
 * connection's XA resource is enlisted with the transaction manager that getTransactionManager
 * finds. The resources map and the transactions set, both guarded by the resources monitor, tie XA
 * resources and branch Xids to global transactions. A later getConnection in the same transaction
 * can then wrap the same physical JRunConnection in a new handle instead of drawing another from
 * the pool.
 */
package jrun.sql;

import java.io.PrintWriter;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.Name;
import javax.naming.Reference;
import javax.naming.Referenceable;
import javax.naming.StringRefAddr;
import javax.naming.spi.ObjectFactory;
import javax.sql.ConnectionPoolDataSource;
import javax.sql.DataSource;
import javax.sql.PooledConnection;
import javax.sql.XAConnection;
import javax.sql.XADataSource;
import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.TransactionManager;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import jrun.naming.NamingService;
import jrun.sql.pool.JDBCManager;
import jrun.sql.pool.JDBCPool;
import jrun.transaction.TXDomainService;

import solberel.cluster.ClusterManager;
import solberel.kernel.JRun;
import solberel.tyrex.tm.TyrexTransaction;
import solberel.util.RB;
import solberel.util.Trace;

public class JRunDataSource implements DataSource, 
                                       ConnectionPoolDataSource, 
                                       XADataSource, 
                                       Referenceable,
                                       ObjectFactory {

	private String poolName;
	private String jndiName;
	private transient PrintWriter logger;
	private int loginTimeout;
	/**
	 * Resolved lazily and cached by getTransactionManager; null until the first lookup.
	 */
	private transient TransactionManager tm;
	//maps XAResource's to Xids
	private transient HashMap resources = new HashMap();
	/**
	 * Branch Xids passed to registerTransaction, checked by transactionExists; guarded by the
	 * resources monitor, like the map above.
	 */
	private transient HashSet transactions = new HashSet();

	public JRunDataSource() {
		super();
		// Leaves the transaction manager unresolved so the first getTransactionManager call does
		// the JNDI lookup.
		this.tm = null;
	}

	public JRunDataSource(String poolName, String jndiName) {
		this();

		this.poolName = poolName;
		this.jndiName = jndiName;
	}

	public static DataSource getDataSource() throws SQLException {
		return JRunDriver.findDataSource(null);
	}

	public static DataSource getDataSource(String dbname) throws SQLException {
		return JRunDriver.findDataSource(dbname);
	}

	public String getPoolName() {
		return poolName;
	}

	public String getJNDIName() {
		return jndiName;
	}

	public void registerTransaction(XAResource xares, Xid branchXid) {

		synchronized (resources) {
			// The branch Xid is always recorded; the resource-to-global-Xid mapping below is added
			// only when the current thread has a transaction, because getCurrentXid returns null
			// otherwise.
			transactions.add(branchXid);
			Xid globalXid = getCurrentXid();
			if (globalXid != null) {
				resources.put(xares, globalXid);
			}
		}
	}

	/**
	 * Returns true if the Xid is a recorded branch Xid or the global Xid of any mapped resource; a
	 * null Xid, which getCurrentXid returns outside a transaction, gives false.
	 */
	public boolean transactionExists(Xid xid) {
		boolean transactionExists = false;
		if (xid != null) {
			synchronized (resources) {
				if (transactions.contains(xid)) {
					transactionExists = true;
				} else if (resources.containsValue(xid)) {
					transactionExists = true;
				}
			}
		}
		return transactionExists;
	}

	public void deregisterTransaction(XAResource xares, Xid branchXid, int flag) {
		// Removes the branch Xid and the resource's mapping under the same lock that
		// registerTransaction uses, so the set and map change together.
		synchronized (resources) {
			try {
				transactions.remove(branchXid);
				resources.remove(xares);
			} catch (Exception e) {
				//ignore any failure while removing
			}
		}
	}

	public Connection getConnection() throws SQLException {
		return getConnection(null, null);
	}

	/**
	 * Outside a transaction, or when no mapped resource carries the current global Xid, a fresh
	 * handle is taken from the pool. Inside a transaction that already has a resource, the
	 * physical connection behind that resource is reused, so all work in one transaction shares
	 * one connection.
	 */
	public Connection getConnection(String username, String password)
		throws SQLException {

		JRunConnectionHandle jCon = null;
		//reuse the same connection if being used in a transaction
		Xid globalXid = null;
		boolean txExists = false;
		try {
			globalXid = getCurrentXid();
			// Cheap membership test first; the linear scan of the map below runs only when the Xid
			// is known.
			txExists = transactionExists(globalXid);
			if (txExists) {
				//iterate through resources map
				// and see if current transaction exists
				synchronized (resources) {
					for (Iterator iter = resources.entrySet().iterator();
						iter.hasNext();
						) {
						Map.Entry entry = (Map.Entry) iter.next();
						// Values are global Xids, so the first resource registered for this
						// transaction supplies the physical connection; its handle shares that
						// connection rather than holding a pooled one of its own.
						if (entry.getValue().equals(globalXid)) {
							JRunConnection conInUse =
								((ConnectionXAResource) entry.getKey()).getJRunConnection();

							// create a new con using that JRunConnection
							jCon = new JRunConnectionHandle(conInUse);
							break;
						}
					} //end for loop
				} //end synch block (resources)
			} //end if txExists
		} catch (Exception e) {
			// ignore this
		}

		if (jCon == null) {
			// no existing connections with this Xid

			jCon = (JRunConnectionHandle) JDBCManager
				.getInstance()
				.requestConnection(poolName, username, password);
			try {
				int txStatus = getTransactionManager().getStatus();
				// A transaction marked for rollback still enlists the resource, so its work joins
				// the transaction that will be rolled back.
				if (txStatus == Status.STATUS_ACTIVE
					|| txStatus == Status.STATUS_MARKED_ROLLBACK) {

					ConnectionXAResource xaRes =
						(ConnectionXAResource) jCon.getXAResource();
					// Gives the XA resource a reference back to this data source before enlisting
					// it.
					xaRes.setJRunDataSource(this);
					enlistXAResource(xaRes);
				}
			} catch (Exception e) {
				// Enlistment failures are only logged, so the caller still receives the pooled
				// connection.
				if (getPool().getLogger().isErrorEnabled())
					getPool().getLogger().logError(e.getMessage(), e);
			}
		}
		return jCon;
	}

	/* (non-Javadoc)
	 * @see javax.sql.ConnectionPoolDataSource#getPooledConnection()
	 */
	public PooledConnection getPooledConnection() throws SQLException {
		// Returns the same handle getConnection produces, cast to the requested interface; the XA
		// variants below do the same.
		return (PooledConnection) getConnection();
	}

	/**
	 * @see javax.sql.ConnectionPoolDataSource#getPooledConnection(java.lang.String, java.lang.String)
	 */
	public PooledConnection getPooledConnection(String user, String password)
		throws SQLException {
		return (PooledConnection) getConnection(user, password);
	}

	public XAConnection getXAConnection() throws SQLException {
		return (XAConnection) getConnection();
	}

	public XAConnection getXAConnection(String user, String password)
		throws SQLException {
		return (XAConnection) getConnection(user, password);
	}

	public void setLoginTimeout(int seconds) throws SQLException {
		loginTimeout = seconds;
	}

	public int getLoginTimeout() throws SQLException {
		return loginTimeout;
	}

	public void setLogWriter(PrintWriter out) throws SQLException {
		logger = out;
	}

	public PrintWriter getLogWriter() throws SQLException {
		return logger;
	}

	public java.util.logging.Logger getParentLogger() throws java.sql.SQLFeatureNotSupportedException {
		throw new java.sql.SQLFeatureNotSupportedException();
	}

	public Object unwrap(Class iface) throws SQLException {
		if (iface.isInstance(this))
			return this;
		// Only unwraps to this object itself; any interface this class does not implement raises a
		// SQLException with a localized message.
		throw new SQLException(RB.getString(JRunDataSource.class, "JRunDataSource.notAWrapper", iface.getName()));
	}

	public boolean isWrapperFor(Class iface) {
		return iface.isInstance(this);
	}

	private XAResource enlistXAResource(ConnectionXAResource xaRes)
		throws Exception {

		try {
			// Inside this method a NullPointerException means getTransaction returned null, so no
			// transaction is active; the method then returns null instead of the resource.
			getTransactionManager().getTransaction().enlistResource(
				xaRes);

		} catch (NullPointerException ne) {
			//thrown if no tx is active
			xaRes = null;
		} catch (IllegalStateException ie) {
			try {
				// On IllegalStateException it waits five seconds and tries once more. Whatever the
				// retry's outcome, the original exception is then rethrown, and getConnection logs
				// it.
				Thread.currentThread().sleep(5000);
				getTransactionManager().getTransaction().enlistResource(
					xaRes);
			} catch (Exception e) {
				//squelch the e will rethrow ie
			}
			throw ie;
		} catch (RollbackException re) {
			throw re;
		}
		return xaRes;
	}

	/*
	    look up the transaction manager.
	*/
	TransactionManager getTransactionManager() throws Exception {
		// The manager is looked up once and reused by every later call on this instance.
		if (tm == null) {

			JDBCPool jpool =
				(JDBCPool) JDBCManager.getInstance().getPool(poolName);

			String txdomain = jpool.getTransactionDomain();

			// In a clustered server process, the TXDomainService is bound in the server context as
			// "JRunTransactionService-Domain/" followed by the pool's transaction domain, or
			// "DefaultDomain" when the pool has none. Otherwise the InitialContext name is
			// "TransactionManager", prefixed by the domain and a slash when one is set.
			if (ClusterManager.PROCESS_CLUSTERED && JRun.getServerName() != null)
			{
				TXDomainService _txDomain = null;
				if (txdomain != null) {

					_txDomain = (TXDomainService) NamingService
						.serverContext
						.lookup(
						"JRunTransactionService-Domain/" + txdomain);
					tm = _txDomain.getTransactionManager();
				} else {
					_txDomain = (TXDomainService) NamingService
						.serverContext
						.lookup(
						"JRunTransactionService-Domain/DefaultDomain");
					tm = _txDomain.getTransactionManager();
				}
			} else {
				Context ctx = new InitialContext();
				if (txdomain == null) {
					tm =
						(TransactionManager) ctx.lookup(
							"TransactionManager");
				} else {
					tm =
						(TransactionManager) ctx.lookup(
							txdomain + "/" + "TransactionManager");
				}
			}
		}
		return tm;
	}

	private Xid getCurrentXid() {

		Xid xid = null;
		try {
			TyrexTransaction tx =
				(TyrexTransaction) getTransactionManager().getTransaction();
			if (tx != null)
				xid = tx.getXid();

		} catch (Exception e) {
			//swallow any exception return null
		}
		return xid;
	}

	/**
	 * Two sources are equal when their pools are equal. A null or non-JRunDataSource argument, or
	 * a missing pool, raises an exception inside the try, which makes the result false.
	 */
	public boolean equals(Object o) {
		try {
			JRunDataSource ds = (JRunDataSource) o;
			if (ds.getPool().equals(this.getPool()))
				return true;
		} catch (Exception e) {
			//deliberate swallow
		}
		return false;
	}

	/**
	 * Sources over equal pools have equal pool URLs, so the URL's hash is theirs; 0 without a pool.
	 */
	public int hashCode() {
		try {
			return getPool().getURL().hashCode();
		} catch (Exception e) {
			return 0;
		}
	}

	public String toString() {
		StringBuffer field = new StringBuffer();
		field.append("JRunDataSource: [");
		field.append("JNDI Name: ");
		field.append(jndiName);
		field.append(", ");
		field.append("PoolName: ");
		field.append(poolName);
		field.append("]");
		return field.toString();
	}

	private JDBCPool getPool() {
		return (JDBCPool) JDBCManager.getInstance().getPool(getPoolName());
	}
	
	public Reference getReference() {

		// Only the pool name is stored in the reference; getObjectInstance reads it back under the
		// same "poolname" key, and the JNDI name is not carried.
		Reference ref = new Reference("jrun.sql.JRunDataSource", "jrun.sql.JRunDataSource", null);
		ref.add(new StringRefAddr("poolname", poolName));

		return ref;
	}
	
	public Object getObjectInstance(Object obj, Name name, Context nameCtx, Hashtable env) throws Exception {

		/*
		This is where the JRunDataSource is reconstructed and returned to the JNDI lookup() result.
		First, look for a local JDBCPool object. If there is none, the lookup fails and a
		remote proxy is returned instead.
		*/
		Object result = null;

		try {
			Reference ref = (Reference) obj;
			String poolNM = (String) ref.get("poolname").getContent();

			JDBCPool jpool = null;
			//look for local JDBCPool object. If we find it, just return its DataSource reference
			try {
				jpool =
					(JDBCPool) JDBCManager.getInstance().getPool(poolNM);
				// If no pool exists under that name here, the call throws (for example a
				// NullPointerException on jpool), which is traced and leaves result null.
				result = jpool.getDataSource();
			} catch (Exception e) {
				if (Trace.jdbc)
				{
		    		Trace.trace(RB.getString(JRunDataSource.class, 
		    					"JRunDataSource.usingRemoteDataSource"));	//  NOI18N
				}
			}

			// if no local DataSource was found, create a RemoteSQLProxy to return.
			if (result == null) {
				// The proxy implements only DataSource, so the lookup result cannot be cast to the
				// pooled or XA interfaces in that case.
				InvocationHandler datasourceProxy =
					new RemoteSQLProxy(poolNM, nameCtx);
				ClassLoader loader =
					Thread.currentThread().getContextClassLoader();
				Class[] interfaces = new Class[] { DataSource.class };
				
				result =
					Proxy.newProxyInstance(
						loader,
						interfaces,
						datasourceProxy);
			}

		} catch (Exception e) {
			// Any failure, such as obj not being a Reference or lacking "poolname", is printed and
			// null is returned to the naming lookup.
			e.printStackTrace();
		}
		return result;
	}

}
