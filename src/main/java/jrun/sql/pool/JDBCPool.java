package jrun.sql.pool;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.DataSource;

import jrun.security.JRunCrypter;
import jrun.sql.ConnectionXAResource;
import jrun.sql.JRunConnection;
import jrun.sql.JRunDataSource;
import jrun.sql.JRunPreparedStatement;

import solberel.pool.ObjectPool;
import solberel.pool.PoolMetaData;
import solberel.util.ContextUtil;
import solberel.util.MetaDataException;
import solberel.util.RB;

/**
 * manage pools of JDBC Objects
 */
public class JDBCPool extends ObjectPool implements ConnectionEventListener {

    // jdbc preference information for this pool
    private JDBCPoolMetaData info;
    /**
     * True only after a successful JNDI bind, and false again after a successful unbind.
     */
    private boolean deployedDataSource = false;
    /**
     * Maps SQL text to a list of idle native PreparedStatements for that text. Each list is
     * guarded by synchronizing on the list itself.
     */
    private Hashtable preparedStatementPool = new Hashtable();

    protected SQLCache sqlcache;
    private JRunDataSource datasource;
    private JRunCrypter encrypter;

    /**
     * Construct JDBCPool
     *
     * @param metad meta data for the JDBC pool
     */
    public JDBCPool(PoolMetaData metad) {
        super(metad);
        // The pool must be built with JDBCPoolMetaData, otherwise this cast throws.
        info = (JDBCPoolMetaData) metadata;
        // Without a JNDI name no data source is created, so deploy and undeploy do nothing and
        // getDataSource() throws.
        if (null != info.getJNDIName()) {
            this.datasource = new JRunDataSource(info.getDbname(), info.getJNDIName());
        }
        else {
            if (this.getLogger().isInfoEnabled()) {
                getLogger().logInfo(RB.getString(this,"JDBCPool.noJNDI", info.getDbname()));
            }
        }

        try {
            // Init failures are only logged, so the constructor returns a pool even when init
            // failed partway.
            init();
        } catch (Exception e) {
            if (this.getLogger().isErrorEnabled()) {
                getLogger().logError(RB.getString(this, "JDBCPool.initError"), e);
            }
        }
    }

    /**
     * Initialize the JDBCPool
     */
    public void init() throws Exception {
        // Settings must be loaded and the encrypter built before any connection is created,
        // because create() decrypts the configured password with the encrypter.
        info.init();  // Initialize settings
        initEncrypter();
        // Read before super.init() and the initial pool SQL, and written back afterwards, so the
        // value loaded by info.init() is the one left in effect.
        String initConSQL = info.getInitialConnectionSql();

        super.init();

        if (info.isCacheEnabled()) {
            this.sqlcache = new SQLCache(this, info.getCacheSize(),
                info.getCacheRefreshInterval());
        }

        // Runs once per pool on a freshly created connection. That connection is not counted, is
        // not placed in the idle set and is closed afterwards.
        if (info.getInitialPoolSql() != null) {
            Connection c = null;
            Statement s = null;
            try {
                JRunConnection pc = (JRunConnection) create();
                c = pc.getPhysicalConnection();
                s = c.createStatement();
                s.execute(info.getInitialPoolSql());
            } catch (SQLException sqe) {
                // Only the text of the original exception is kept in the new one.
                throw new SQLException(RB.getString(this,"JDBCPool.initSQLError",sqe.toString()));
            } finally {
                closeResources(c, s, null);
            }
        }

        info.setInitialConnectionSql(initConSQL);

        // Turning pooling off also turns statement pooling off.
        if (info.isDisablePooling()) {
            info.setPoolStatements(false);
        }

        // Runs last, so the data source is published only after every earlier step succeeded; an
        // exception above skips the bind.
        deployDataSource();
    }

    /**
     * set the JRunDataSource for this pool
     * @param ds
     */
    public void setDataSource(JRunDataSource ds) {
        this.datasource = ds;
    }

    /**
     * get the JRunDataSource for this pool.
     * @return datasource that this pool encapsulates
     */
    public DataSource getDataSource() {
        // Throws rather than returning null; getPoolByJNDIName relies on catching this to skip
        // pools with no data source.
        if (datasource == null) {
            throw new NullPointerException(RB.getString(this,"JDBCPool.noDataSource",info.getDbname()));
        }
        return datasource;
    }

    /**
     * Deploy the datasource if JNDI name is available.
     * Called by init().
     */
    public void deployDataSource() {
        if (datasource == null) {
            return;
        }

        try {
            Context ctx = new InitialContext();
            String jndiName = info.getJNDIName();
            ContextUtil.rebind(ctx, jndiName, datasource);
            // A failed bind is only logged and leaves the flag false.
            deployedDataSource = true;

            if (getLogger().isInfoEnabled()) {
                getLogger().logInfo(RB.getString(this,"JDBCPool.boundDataSource", jndiName));
            }
        } catch (Exception e) {
            getLogger().logError(RB.getString(this,"JDBCPool.unableToBind", info.getJNDIName(), e.getMessage()));
        }
    }

    /**
     * Undeploy the datasource if JNDI name is available.
     */
    public void undeployDataSource() {
        if (datasource == null) {
            return;
        }

        try {
            Context ctx = new InitialContext();
            ctx.unbind(info.getJNDIName());
            // A failed unbind is only logged and leaves the flag unchanged.
            deployedDataSource = false;

            if (getLogger().isInfoEnabled()) {
                getLogger().logInfo(RB.getString(this,"JDBCPool.unboundDataSource", info.getJNDIName()));
            }
        } catch (Exception e) {
            getLogger().logError(RB.getString(this,"JDBCPool.unableToUnbind", info.getJNDIName(), e.getMessage()));
        }
    }

    /**
     * Current deployment status of the underlying datasource.
     * Use deployDataSource()/undeployDataSource() to trigger a state change.
     * @return true if this datasource is deployed, false if not.
     */
    public boolean isDataSourceDeployed() {
        return this.deployedDataSource;
    }

    /**
     * Set the cache
     *
     * @param cache cache
     */
    public void setCache(SQLCache cache) {
        this.sqlcache = cache;
    }

    /**
     * Gets the cache
     *
     * @return SQLCache cache that this pool uses
     */
    public SQLCache getCache() {
        return sqlcache;
    }

    /**
     * Initialize encrypter if an encryption class is set
     */
    public void initEncrypter() {
        // If the class cannot be loaded or instantiated, encrypter stays null and the error is
        // only logged.
        String encrypterClass = info.getEncryptionClass();
        if (encrypterClass != null) {
            try {
                Class clazz = Class.forName(encrypterClass);
                encrypter = (JRunCrypter) clazz.newInstance();
            } catch (Exception e) {
                getLogger().logError(RB.getString(this, "JDBCPool.unableToInstantiateEncryptionClass", encrypterClass), e);
            }
        }
    }

    /**
     * Determine whether cache is available
     */
    public boolean usingCache() {
        if (sqlcache == null) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Forces the cache to refresh, if it exists
     */
    public void refreshCache() {
        if (usingCache())
            sqlcache.forceRefresh();
    }

    /**
     * gets the driver name
     *
     * @return driver
     */
    public String getDriver() {
        return info.getDriver();
    }

    /**
     * gets the url that connects to the database
     *
     * @return URL
     */
    public String getURL() {
        return info.getURL();
    }

    /**
     * gets the username
     *
     * @return username
     */
    public String getUserName() {
        return info.getUserName();
    }

    /**
     * gets the password
     *
     * @return password
     */
    public String getPassword() {
        return info.getPassword();
    }

    /**
     * gets the transaction isolation level for this pool
     *
     * @return level
     */
    public int getIsolationLevel() {
        // Read-committed is the fallback when the configured level cannot be turned into an int.
        int isolationLevel = Connection.TRANSACTION_READ_COMMITTED;
        try {
            isolationLevel = info.getIntIsolationLevel();
        } catch (MetaDataException e) {
            getLogger().logError(e.getMessage());
        }
        return isolationLevel;
    }

    /**
     * gets the using native results setting for this pool
     *
     * @return use native
     */
    public boolean isUsingNativeResults() {
        return info.isNativeResults();
    }

    /**
     * Gets the transaction domain type for this pool.
     *
     * @return A string representing the type or null.
     */
    public String getTransactionDomain() {
        return info.getTransactionDomain();
    }

    /**
     * test whether JDBCPool objects are equal
     *
     * @param o JDBCPool to test against
     * @return true if the two objects have the same url name password and driver
     */
    public boolean equals(Object o) {
        // Pools are equal when URL, user name, password and driver all match. A null field, a null
        // argument or a non-JDBCPool argument gives false.
        try {
            JDBCPool p = (JDBCPool) o;
            if (p.getURL().equals(getURL()) &&
                p.getUserName().equals(getUserName()) &&
                p.getPassword().equals(getPassword()) &&
                p.getDriver().equals(getDriver())) {
                return true;
            }
        }
        catch (Exception e) {
        }
        return false;
    }

    /**
     * check credentials for this pool.
     *
     * @throws SQLException if the credentials don't match
     */
    public void checkCredentials(String username, String password)
    throws SQLException {
        // The stored password is decrypted first when the pool is marked encrypted. A null
        // username never matches.
        if (!(info.getUserName().equals(username) &&
            (info.isEncrypted() ? encrypter.decrypt(getPassword()) : getPassword()).equals(password))
        ){
            throw new SQLException(RB.getString(this,"JDBCPool.credentialsFailed", username));
        }
    }

    /**
     * connectionClosed is called by the underlying JRunConnection when
     * close() is called.
     *
     * @param event
     */
    public void connectionClosed(ConnectionEvent event) {
        if (getLogger().isDebugEnabled()) {
            getLogger().logDebug(RB.getString(this,"JDBCPool.returningConnection",info.getDbname()));
        }
        returnConnection((JRunConnection) event.getSource());
    }

    /**
     * Acts only when remove-on-exceptions is set. The error flag makes the physical close happen
     * once per connection, after which the wrapper is handed to returnConnection. Close failures
     * are ignored.
     */
    public void connectionErrorOccurred(ConnectionEvent event) {
        if (info.isRemoveOnExceptions()) {
            try {
                JRunConnection pcon = (JRunConnection) event.getSource();
                if (pcon.isConnectionError()) {
                    return;
                }
                else {
                    Connection c = pcon.getPhysicalConnection();
                    c.close();
                    pcon.setConnectionError(true);
                    returnConnection(pcon);
                    if (getLogger().isInfoEnabled()) {
                        getLogger().logInfo(RB.getString(this, "JDBCPool.removedOnException", info.getDbname()));
                    }
                }
            }
            catch (SQLException e) {
            }
        }
    }

    /**
     * Checks out a connection matching the given credentials, creating one
     * or waiting if none is free.
     *
     * @param username Pool Manager passes in username
     * @param password Pool Manager passes in password
     */
    protected synchronized Object checkOut(String username, String password) throws Exception {
        // One timestamp per call; it marks the checkout time stored in locked.
        long t = System.currentTimeMillis(); // create a time value to put in hashTable
        Object o = null;

        // Scans the idle connections, skipping any held by an active XA transaction or created for
        // other credentials. The first one that passes validation is moved from unlocked to
        // locked.
        if (unlocked.size() > 0) {
            Enumeration e = unlocked.keys();

            while (e.hasMoreElements()) {
                o = e.nextElement();

                if (holdingLock(o)) {
                    o = null;

                } else if (!matchSecurityInfo(username, password, o)) {
                    o = null;

                } else {
                    if (validate(o)) {
                        unlocked.remove(o); // Remove from unlocked hashTable
                        locked.put(o, new Long(t)); // put in locked hashTable
                        break;
                    } else {        // It's become invalid
                        // A stale idle connection is dropped and count is lowered, which frees a
                        // slot for a replacement.
                        count--;
                        unlocked.remove(o);
                        expire(o);  // Given the boot
                        o = null;
                    }
                }
            }
        }

        // If we got one, just return it
        if (o != null) {
            if(getLogger().isDebugEnabled()) {
                getLogger().logDebug(RB.getString(this,"JDBCPool.returnedExisting"));
                debugMetrics();
            }
            return o;
        }

        // Otherwise create a new one if the pool isn't full, or wait
        if (count < metadata.getMaximumSize()) {
            o = create(username, password); // If nobody created one, make a new one
            locked.put(o, new Long(t));     // And put it in the locked hashTable

            // Since we are creating this, increase the count
            count++;

            if(getLogger().isDebugEnabled()) {
                getLogger().logDebug(RB.getString(this,"JDBCPool.createNewObject"));
                debugMetrics();
            }
            return o;
        } else if (metadata.isMaximumSoft()) {
           if(getLogger().isDebugEnabled()) {
               getLogger().logDebug(RB.getString(ObjectPool.class, "ObjectPool.maxSoft"));
               debugMetrics();
           }
           o = create(username, password); // If nobody created one, make a new one
           locked.put(o, new Long(t));     // And put it in the locked hashTable
           // Since we are creating this, increase the count
           count++;
           return o;
        } else {
            if(getLogger().isDebugEnabled()) {
                getLogger().logDebug(RB.getString(ObjectPool.class, "ObjectPool.waiting"));
            }
            // wait releases this pool's monitor so other threads can check connections in. After a
            // notify or 3 seconds the whole checkout is retried, and each retry adds a stack
            // frame.
            wait(3000);
            return checkOut(username,password);
        }
    }

    /**
     * Check if this connection is sitting in a transaction holding
     * on to a con. if it is then it can not be returned until the tran
     * is over.
     *
     * @param o the connection
     *
     * @return boolean locked or not?
     */
    protected boolean holdingLock(Object o) {
        JRunConnection jcon;
        ConnectionXAResource xaRes;

        try {
            jcon  = (JRunConnection)o;
            xaRes = (ConnectionXAResource)jcon.getXAResource();
            // A connection whose XA resource is active counts as held. Any exception is printed to
            // stderr and treated as not held.
            if(xaRes != null && xaRes.isActive() ) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
    * Factory method to create object.
    */
    protected Object create() throws SQLException {
        // Uses the pool's configured credentials, decrypting the password when it is marked
        // encrypted.
        return create(info.getUserName(), info.isEncrypted() ? encrypter.decrypt(info.getPassword()) : info.getPassword());
    }

    /**
    * Factory method to create object.
    */
    protected Object create(String username, String password) throws SQLException {
        Connection con = createPhysicalConnection(username, password);
        JRunConnection pcon = new JRunConnection(con, this);
        // Registering the pool as listener routes close() and errors on this connection to
        // connectionClosed and connectionErrorOccurred.
        pcon.addConnectionEventListener(this);
        // Stored on the wrapper so matchSecurityInfo can compare later requests; the password kept
        // here is the plain one passed in.
        pcon.setUsername(username);
        pcon.setPassword(password);
        return pcon;
    }

    /**
     * Factory method to create physical connections
     *
     * @return A physical connection
     * @throws SQLException if can't make a connection
     */
    private Connection createPhysicalConnection(String username, String password) throws SQLException {
        if (info.getDriver() == null || info.getURL() == null) {
            throw new SQLException(RB.getString(this,"JDBCPool.noDriver"));
        }

        Connection con = null;
        try {
            // Get a connection
            Driver d = (Driver) Class.forName(info.getDriver(), true, Thread.currentThread().getContextClassLoader()).newInstance();

            // The driver is loaded through the context class loader. If it rejects the URL,
            // DriverManager is tried instead. Null credentials are left out of the properties.
            if (d.acceptsURL(info.getURL())) {
                Properties p = new Properties();
                if (username != null) { p.put("user", username); }
                if (password != null) { p.put("password", password); }
                con = d.connect(info.getURL(), p);
            } else {
                // Try a classForName
                Class.forName(info.getDriver(),true, Thread.currentThread().getContextClassLoader()).newInstance();
                con = DriverManager.getConnection(info.getURL(), username, password);
            }

            try {
                // Drivers that reject the isolation level only cause a debug log, and the
                // connection keeps its default level.
                con.setTransactionIsolation(info.getIntIsolationLevel());
            } catch (Exception ignorable) {
                if (getLogger().isDebugEnabled()) {
                    getLogger().logDebug(RB.getString(
                        this,"JDBCPool.isoNotSupported",info.getDriver()));
                }
            }

            // A failure here becomes a RuntimeException, which the last catch below turns into an
            // SQLException.
            if (info.getInitialConnectionSql() != null) {
                Statement s = null;
                try {
                    s = con.createStatement();
                    s.execute(info.getInitialConnectionSql());
                    s.close();
                } catch (SQLException sqe) {
                    closeResources(con, s, null);
                    throw new RuntimeException("Init SQL Suffered a SQLException: " + sqe);
                }
            }

            return con;
        } catch (ClassNotFoundException cnfex) {
            getLogger().logError(RB.getString(this
                ,"JDBCPool.noDriverFound",info.getDbname()),cnfex);
            throw new SQLException(RB.getString(this
                ,"JDBCPool.noDriverFound",info.getDbname(),cnfex.getMessage()));
        } catch (SQLException sqlex) {
            // Every failure leaves as an SQLException carrying only a message; the original cause
            // is logged.
            String emesg = RB.getString(this,"JDBCPool.driverError", sqlex.toString());
            getLogger().logError(emesg, sqlex);
            throw new SQLException(emesg);
        } catch (Exception e) {
            getLogger().logError(e.getMessage(),e);
            throw new SQLException(e.getMessage());
        }
    }

    /**
    * Validates a JRunConnection
    */
    public boolean validateJRunConnection(JRunConnection jcon) {
        return validate(jcon);
    }

    /**
     * Matches security information.
     *
     * @param username Requested username passed in by PoolManager
     * @param password Requested password passed in by PoolManager
     * @param o Current Object in Pool
     */
    protected boolean matchSecurityInfo(String username, String password, Object o) {
        boolean matched = false;
        JRunConnection pcon = (JRunConnection)o;
        // The requested user and password must equal the connection's; no credentials match a
        // connection made with none.
        if ((username == null ? pcon.getUsername() == null : username.equals(pcon.getUsername()))
                && (password == null ? pcon.getPassword() == null : password.equals(pcon.getPassword()))) {
            matched = true;
        }
        return matched;
    }

    /**
    * Validates that the connection exists and is usable.
    *
    */
    protected boolean validate(Object o) {
        boolean valid = false;

        JRunConnection pcon = (JRunConnection) o;

        try {
            if (!pcon.getPhysicalConnection().isClosed()) { valid = true; }
        }
        catch (SQLException e) {
        }

        // The query runs only on an open connection when a non-empty query is configured. Any
        // exception marks the connection invalid.
        if (valid && (info.getValidationQuery() != null) && (! info.getValidationQuery().equals(""))) {
            Connection con = null;
            Statement vs = null;
            ResultSet rs = null;
            try {
                con = pcon.getPhysicalConnection();
                vs = con.createStatement();
                vs.execute(info.getValidationQuery());
                valid = true;
            } catch (Exception e) {
                if(getLogger().isDebugEnabled()) {
                    getLogger().logDebug(RB.getString(
                        this
                        ,"JDBCPool.failedToValidate"
                        ,info.getValidationQuery()),e);
                }
                valid = false;
            } finally {
                closeResources(vs, rs);
            }
        }
        return valid;
    }

    /**
     * Expire a connection
     *
     * @param o the thing to expire
     */
    protected void expire(Object o) {
        try {
            JRunConnection pcon = (JRunConnection) o;
            // The listener is removed before close, so closing an expired connection does not fire
            // connectionClosed and check it back in.
            pcon.removeConnectionEventListener(this);
            pcon.close();
        }
        catch (Exception e) {
        }
        o = null;
    }

   /**
    * request a connection from this pool
    *
    * @return a connection from this pool
    * @throws SQLException Exception if a connection isn't available
    */
    public Connection requestConnection() throws SQLException {
        Connection conn = null;
        try {
            // Checks out with the pool's own credentials, so these connections are shared only
            // with requests that use the same user and password.
            JRunConnection pcon = (JRunConnection) checkOut(info.getUserName(), info.isEncrypted() ? encrypter.decrypt(info.getPassword()) : info.getPassword());
            conn = pcon.getConnection();
            return conn;
        }
        catch(SQLException sqle) {
            getLogger().logError(sqle.getMessage(),sqle);
            // Only the message survives in the rethrown exception; the full exception is logged.
            throw new SQLException(sqle.getMessage());
        }
        catch(Exception e) {
            getLogger().logError(RB.getString(this,"JDBCPool.nonSQLError",info.getDbname()),e);
            throw new SQLException(e.getMessage());
        }
    }

   /**
    * request a connection from this pool with username & password
    *
    * @param username, your username
    * @param password, your password
    * @return a connection from this pool associated to username and password
    * @throws SQLException Exception if a connection isn't available
    */
    public Connection requestConnection(String username, String password) throws SQLException {
        Connection conn = null;
        try {
            JRunConnection pcon = (JRunConnection) checkOut(username, password);
            conn = pcon.getConnection();
            return conn;
        }
        catch(SQLException sqle) {
            getLogger().logError(sqle.getMessage(),sqle);
            throw new SQLException(sqle.getMessage());
        }
        catch(Exception e) {
            getLogger().logError(RB.getString(this,"JDBCPool.nonSQLError",info.getDbname()),e);
            throw new SQLException(e.getMessage());
        }
    }

    /**
     * Returns a connection to the pool
     *
     * @param pcon JRunConnection to return
     */
    public void returnConnection(JRunConnection pcon) {

        // Only connections for which clean() returns true go back to the idle set.
        if (pcon.clean()) {
            checkIn(pcon);
        }
    }

    /**
     * retrieves a PreparedStatement from the pool for the specified SQL
     *
     * @param sql SQL
     * @return a reused prepared statement
     */
    public PreparedStatement requestPooledStatement(String sql) {
        PreparedStatement ps = null;

        // Returns null when no idle statement exists for this SQL, leaving the caller to prepare
        // one. Otherwise the oldest entry is taken.
        if (preparedStatementPool.containsKey(sql)) {
            ArrayList statements = (ArrayList)preparedStatementPool.get(sql);
            synchronized (statements) {
                if (statements.size() > 0) {
                    ps = (PreparedStatement)statements.remove(0);
                }
            }
        }

        return ps;
    }

    /**
     * Puts a PreparedStatement into the pool, if pooling is enabled.  Otherwise
     * closes the PreparedStatement
     *
     * @param ps PreparedStatement to return
     */
    public void returnPooledStatement(JRunPreparedStatement ps) {
        ArrayList statements = null;


        // With statement pooling off, the native statement is closed instead of kept.
        if (info.getPoolStatements()) {
            // A first-seen SQL text gets a new list, stored under that text at once, so that
            // statements returned at the same time for that text share one list.
            if (preparedStatementPool.containsKey(ps.getSQL())) {
                statements = (ArrayList)preparedStatementPool.get(ps.getSQL());
            } else {
                synchronized (preparedStatementPool) {
                    statements = (ArrayList)preparedStatementPool.get(ps.getSQL());
                    if (statements == null) {
                        statements = new ArrayList();
                        preparedStatementPool.put(ps.getSQL(), statements);
                    }
                }
            }

            synchronized (statements) {
                // return statements to array
                statements.add(ps.getNativePreparedStatement());

                // return pool to hashtable
                preparedStatementPool.put(ps.getSQL(), statements);
            }
        } else { // not pooling statements

            closeStatement(ps.getNativePreparedStatement());

        }

    }

    /**
     * Cleans PreparedStatement pool of statements originating from 'con'
     *
     * @param con Connection that was closed and whose PreparedStatements have to be removed
     */
    public void cleanPooledStatements(Connection con) throws SQLException {

        // Nothing can be pooled when statement pooling is off, so there is nothing to remove.
        if (!info.getPoolStatements()) {
            return; // no statements to clean
        }

        // Works on a snapshot of the lists, and copies each list before iterating, so removals
        // from the live list do not disturb the loop.
        Object[] prepStatementSets = preparedStatementPool.values().toArray();

        int setLength = prepStatementSets.length;
        for (int i=0; i<setLength; i++) {
            ArrayList statementList = (ArrayList)prepStatementSets[i];
            ArrayList statementListCopy;
            synchronized (statementList) {
                statementListCopy = new ArrayList(statementList);
            }
            int listLength = statementListCopy.size();
            for (int n=0; n<listLength; n++) {
                PreparedStatement ps = (PreparedStatement)statementListCopy.get(n);
                Connection thisCon = null;

                try {
                    thisCon = ps.getConnection();
                } catch (SQLException e) {
                    getLogger().logError(RB.getString(JDBCPool.class,"JDBCPool.errorCleaningStatementPool",getPoolname())+" "+e.getMessage());
                    // A statement whose connection cannot be read aborts the whole cleanup with
                    // that exception.
                    throw e;
                }


                // Matched by the connection's equals, so con must not be null.
                if (con.equals(thisCon)) {
                    synchronized (statementList) {
                        statementList.remove(ps);
                    }
                }
            }
            statementListCopy.clear();
        }
    }

    public int numStatementPools() {
        return preparedStatementPool.size();
    }

    public int numPooledStatements(String sql) {
        int num = 0;
        if (preparedStatementPool.containsKey(sql)) {
            ArrayList statements = (ArrayList)preparedStatementPool.get(sql);
            num = statements.size();
        }
        return num;
    }

    public void closeAllResources()
    {
        // The JNDI binding is removed before the pool's resources are closed, so lookups stop
        // finding this data source first.
        undeployDataSource();
        super.closeAllResources();
    }

    /**
     * This convenience method is used to close all the resources held by this class.
     * It is static for it can be used from anywhere in the code.
     *
     * @param con An opened database connection
     * @param statement An opened statement
     * @param resultset An opened resultset
     */
    public static void closeResources(Connection con, Statement statement, ResultSet resultset) {
        // Closes in dependency order: result set, then statement, then connection. Each step
        // ignores its own errors.
        closeResultSet(resultset);
        closeStatement(statement);
        closeConnection(con);
    }

    /**
     * This convenience method will close JDBC resources without throwing an exception.
     *
     * @param statement the statement to close
     * @param resultSet the resultset to close
     */
    public static void closeResources(Statement statement, ResultSet resultSet)
    {
        closeResultSet(resultSet);
        closeStatement(statement);
    }

    /**
     * This convenience method will close a JDBC Connection without throwing an Exception.
     *
     * @param con the Connection to close
     */
    public static void closeConnection(Connection con)
    {
        try
        {
            if (con != null)
            {
                con.close();
            }
        }
        catch (SQLException e)
        {
        }
    }

    /**
     * This convenience method will close a JDBC Statement without throwing an Exception.
     *
     * @param statement the Statement to close
     */
    public static void closeStatement(Statement statement)
    {
        try
        {
            if (statement != null)
            {
                statement.close();
            }
        }
        catch (SQLException e)
        {
        }
    }

    /**
     * This convenience method will close a ResultSet without throwing an Exception.
     *
     * @param rs - The ResultSet to close
     */
    public static void closeResultSet(ResultSet rs)
    {
        try
        {
            if (rs != null)
            {
                rs.close();
            }
        }
        catch (SQLException e)
        {
        }
    }

}
