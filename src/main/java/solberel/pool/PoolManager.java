package solberel.pool;

import java.util.Enumeration;
import java.util.Hashtable;

import solberel.util.RB;

/**
 * Pools by name. The first pool added is the default pool.
 */
public class PoolManager {

    private Hashtable pools = new Hashtable();
    private String defaultPoolname;

    public synchronized void addPool(String name, ObjectPool pool) {
        if (defaultPoolname == null) {
            defaultPoolname = name;
        }
        pools.put(name, pool);
    }

    /**
     * The pool of that name, or the default pool for a null name.
     *
     * @throws NullPointerException when there is no such pool
     */
    public ObjectPool getPool(String name) {
        String poolname = name == null ? defaultPoolname : name;
        ObjectPool pool = poolname == null ? null : (ObjectPool) pools.get(poolname);
        if (pool == null) {
            throw new NullPointerException(RB.getString(PoolManager.class, "PoolManager.noSuchPool", name));
        }
        return pool;
    }

    public Enumeration getPools() {
        return pools.elements();
    }

    public Enumeration getAllPoolnames() {
        return pools.keys();
    }
}
