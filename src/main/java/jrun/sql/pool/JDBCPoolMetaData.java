/*
 * Holds the settings of one JDBC pool, filled through setters with no checks and read back through
 * getters. init must run after the setters. It sets blank SQL settings to null, picks the default
 * encrypter for an encrypted password with no encryption class, and rejects an unknown isolation
 * level. getIntIsolationLevel turns the level name into a Connection constant through two parallel
 * arrays. Defaults: statement pooling on, caching off, cache size 100, refresh every 60 seconds.
 */
package jrun.sql.pool;

import java.sql.Connection;

import solberel.pool.PoolMetaData;
import solberel.util.MetaDataException;
import solberel.util.RB;

/**
 * Settings of a JDBC pool: the driver, URL and credentials of its database, the isolation level,
 * the SQL run on new connections and on the pool's start, validation, statement pooling, results
 * and the query cache.
 */
public class JDBCPoolMetaData extends PoolMetaData {

    /**
     * Parallel to ISOLATION_LEVELS: the name at index i maps to the constant at index i, e.g.
     * "READ_COMMITTED" at 2 gives TRANSACTION_READ_COMMITTED.
     */
    private static final String[] ISOLATION_NAMES = {
        "NONE", "READ_UNCOMMITTED", "READ_COMMITTED", "REPEATABLE_READ", "SERIALIZABLE" };
    private static final int[] ISOLATION_LEVELS = {
        Connection.TRANSACTION_NONE, Connection.TRANSACTION_READ_UNCOMMITTED,
        Connection.TRANSACTION_READ_COMMITTED, Connection.TRANSACTION_REPEATABLE_READ,
        Connection.TRANSACTION_SERIALIZABLE };

    private String jndiName;
    private String driver;
    private String url;
    private String userName;
    private String password;
    private boolean encrypted = false;
    private String encryptionClass;
    private String isolationLevel;
    private boolean nativeResults = false;
    private String validationQuery;
    private String initialConnectionSql;
    private String initialPoolSql;
    private boolean removeOnExceptions = false;
    private boolean poolStatements = true;
    private boolean disablePooling = false;
    private boolean cacheEnabled = false;
    private int cacheSize = 100;
    private int cacheRefreshInterval = 60;
    private String transactionDomain;

    public JDBCPoolMetaData() {
        addAcronym("URL");
    }

    /**
     * Makes the settings ready for the pool: empty SQL settings are unset, an encrypted password
     * gets the default encrypter when none is named, and the isolation level must be known.
     */
    public void init() throws MetaDataException {
        // A blank value such as "  " becomes null, so later null checks treat it as unset. Setters
        // called after init can bring blanks back.
        validationQuery = emptyToNull(validationQuery);
        initialConnectionSql = emptyToNull(initialConnectionSql);
        initialPoolSql = emptyToNull(initialPoolSql);
        // Runs only when encrypted is set; a blank class on an unencrypted pool is left as it is.
        if (encrypted && emptyToNull(encryptionClass) == null) {
            encryptionClass = "jrun.security.JRunCrypter";
        }
        // Called only for its exception: the value is discarded, but an unknown level makes init
        // fail early rather than when a connection is opened.
        getIntIsolationLevel();
    }

    private static String emptyToNull(String s) {
        // The trim is used only for the test; a non-blank value comes back untrimmed.
        return (s == null || s.trim().length() == 0) ? null : s;
    }

    /**
     * The database name is the pool's own name.
     */
    public String getDbname() {
        return getName();
    }

    public String getJNDIName() {
        return jndiName;
    }

    public void setJNDIName(String jndiName) {
        this.jndiName = jndiName;
    }

    public String getDriver() {
        return driver;
    }

    public void setDriver(String driver) {
        this.driver = driver;
    }

    public String getURL() {
        return url;
    }

    public void setURL(String url) {
        this.url = url;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public boolean isEncrypted() {
        return encrypted;
    }

    public void setEncrypted(boolean encrypted) {
        this.encrypted = encrypted;
    }

    public String getEncryptionClass() {
        return encryptionClass;
    }

    public void setEncryptionClass(String encryptionClass) {
        this.encryptionClass = encryptionClass;
    }

    public String getIsolationLevel() {
        return isolationLevel;
    }

    /**
     * A level name as the Connection constants have it, with or without "TRANSACTION_".
     */
    public void setIsolationLevel(String isolationLevel) {
        this.isolationLevel = isolationLevel;
    }

    /**
     * The isolation level as a Connection constant; read-committed when none is set.
     */
    public int getIntIsolationLevel() throws MetaDataException {
        // A null or blank level falls back to read-committed and never throws.
        if (emptyToNull(isolationLevel) == null) {
            return Connection.TRANSACTION_READ_COMMITTED;
        }
        // E.g. " transaction_serializable " is trimmed and uppercased to
        // "TRANSACTION_SERIALIZABLE", stripped to "SERIALIZABLE" and matched at index 4, giving
        // TRANSACTION_SERIALIZABLE.
        String level = isolationLevel.trim().toUpperCase();
        if (level.startsWith("TRANSACTION_")) {
            level = level.substring("TRANSACTION_".length());
        }
        for (int i = 0; i < ISOLATION_NAMES.length; i++) {
            if (ISOLATION_NAMES[i].equals(level)) {
                return ISOLATION_LEVELS[i];
            }
        }
        // No name matched, e.g. "SNAPSHOT"; the message gives the level as it was set, untrimmed,
        // with the pool name.
        throw new MetaDataException(RB.getString(JDBCPoolMetaData.class,
            "JDBCPoolMetaData.unknownIsolationLevel", isolationLevel, getName()));
    }

    public boolean isNativeResults() {
        return nativeResults;
    }

    public void setNativeResults(boolean nativeResults) {
        this.nativeResults = nativeResults;
    }

    public String getValidationQuery() {
        return validationQuery;
    }

    public void setValidationQuery(String validationQuery) {
        this.validationQuery = validationQuery;
    }

    public String getInitialConnectionSql() {
        return initialConnectionSql;
    }

    public void setInitialConnectionSql(String initialConnectionSql) {
        this.initialConnectionSql = initialConnectionSql;
    }

    public String getInitialPoolSql() {
        return initialPoolSql;
    }

    public void setInitialPoolSql(String initialPoolSql) {
        this.initialPoolSql = initialPoolSql;
    }

    public boolean isRemoveOnExceptions() {
        return removeOnExceptions;
    }

    public void setRemoveOnExceptions(boolean removeOnExceptions) {
        this.removeOnExceptions = removeOnExceptions;
    }

    /**
     * Named get rather than is, unlike the other boolean getters; callers must use this name.
     */
    public boolean getPoolStatements() {
        return poolStatements;
    }

    public void setPoolStatements(boolean poolStatements) {
        this.poolStatements = poolStatements;
    }

    public boolean isDisablePooling() {
        return disablePooling;
    }

    public void setDisablePooling(boolean disablePooling) {
        this.disablePooling = disablePooling;
    }

    public boolean isCacheEnabled() {
        return cacheEnabled;
    }

    public void setCacheEnabled(boolean cacheEnabled) {
        this.cacheEnabled = cacheEnabled;
    }

    public int getCacheSize() {
        return cacheSize;
    }

    /**
     * Stored as given; zero or negative sizes are not rejected here.
     */
    public void setCacheSize(int cacheSize) {
        this.cacheSize = cacheSize;
    }

    /**
     * Seconds after which a cached query result is run again.
     */
    public int getCacheRefreshInterval() {
        return cacheRefreshInterval;
    }

    public void setCacheRefreshInterval(int cacheRefreshInterval) {
        this.cacheRefreshInterval = cacheRefreshInterval;
    }

    public String getTransactionDomain() {
        return transactionDomain;
    }

    public void setTransactionDomain(String transactionDomain) {
        this.transactionDomain = transactionDomain;
    }
}
