package solberel.pool;

import java.util.Enumeration;
import java.util.Hashtable;

import solberel.logger.Logger;
import solberel.logger.LoggerService;
import solberel.util.RB;

/**
 * A pool of objects: the idle ones in unlocked, the checked-out ones in locked, each with the time
 * it entered that table. count is the number of objects the pool has created and not dropped.
 */
public abstract class ObjectPool {

    protected PoolMetaData metadata;
    protected int count = 0;
    protected Hashtable locked = new Hashtable();
    protected Hashtable unlocked = new Hashtable();
    private Logger logger;

    public ObjectPool(PoolMetaData metadata) {
        this.metadata = metadata;
    }

    protected abstract Object create() throws Exception;

    protected abstract boolean validate(Object o);

    protected abstract void expire(Object o);

    /**
     * Creates the pool's minimum of idle objects.
     */
    public void init() throws Exception {
        synchronized (this) {
            while (count < metadata.getMinimumSize()) {
                unlocked.put(create(), new Long(System.currentTimeMillis()));
                count++;
            }
        }
    }

    /**
     * Puts a checked-out object back among the idle ones and wakes a checkout waiting for one.
     */
    public synchronized void checkIn(Object o) {
        locked.remove(o);
        unlocked.put(o, new Long(System.currentTimeMillis()));
        notifyAll();
    }

    public Logger getLogger() {
        if (logger == null) {
            logger = LoggerService.createDefaultLogger();
        }
        return logger;
    }

    public String getPoolname() {
        return metadata.getName();
    }

    public void debugMetrics() {
        if (getLogger().isDebugEnabled()) {
            getLogger().logDebug(RB.getString(ObjectPool.class, "ObjectPool.metrics", new Object[] { getPoolname(),
                new Integer(count), new Integer(locked.size()), new Integer(unlocked.size()) }));
        }
    }

    /**
     * Expires every object of the pool, idle or checked out.
     */
    public synchronized void closeAllResources() {
        Enumeration e = unlocked.keys();
        while (e.hasMoreElements()) {
            expire(e.nextElement());
        }
        e = locked.keys();
        while (e.hasMoreElements()) {
            expire(e.nextElement());
        }
        unlocked.clear();
        locked.clear();
        count = 0;
    }
}
