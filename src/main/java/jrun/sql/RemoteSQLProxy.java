package jrun.sql;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.SQLException;

import javax.naming.Context;
import javax.sql.DataSource;

import solberel.util.RB;

/**
 * Stands for the DataSource of a pool that is not in this server: its calls go to the data source
 * bound under the pool's name in the naming context the proxy was given.
 */
public class RemoteSQLProxy implements InvocationHandler {

    private String poolName;
    private Context context;
    private DataSource target;

    public RemoteSQLProxy(String poolName, Context context) {
        this.poolName = poolName;
        this.context = context;
    }

    private synchronized DataSource target() throws SQLException {
        if (target == null) {
            Object found = null;
            try {
                found = context.lookup(poolName);
            } catch (Exception e) {
            }
            // A proxy found there would only stand for the same missing pool again.
            if (!(found instanceof DataSource)
                || (Proxy.isProxyClass(found.getClass()) && Proxy.getInvocationHandler(found) instanceof RemoteSQLProxy)) {
                throw new SQLException(RB.getString(RemoteSQLProxy.class, "RemoteSQLProxy.noDataSource", poolName));
            }
            target = (DataSource) found;
        }
        return target;
    }

    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        if (method.getDeclaringClass() == Object.class) {
            if (method.getName().equals("equals")) {
                return Boolean.valueOf(proxy == args[0]);
            } else if (method.getName().equals("hashCode")) {
                return new Integer(System.identityHashCode(proxy));
            }
            return "RemoteSQLProxy: [PoolName: " + poolName + "]";
        }
        try {
            return method.invoke(target(), args);
        } catch (InvocationTargetException e) {
            throw e.getTargetException();
        }
    }
}
