package jrun.ejb;

import java.lang.reflect.Method;

import javax.transaction.xa.Xid;

/**
 * One call of a home or component interface method, on its way through the container's
 * interceptors to the bean. The Xid of the transaction that calls on the thread runs in is kept
 * per thread.
 */
public class EJBInvocation {

    private static ThreadLocal xid = new ThreadLocal();

    private Method method;
    private Object[] arguments;
    private boolean local;
    private BeanInstance instance;

    public EJBInvocation(Method method, Object[] arguments, boolean local, BeanInstance instance) {
        this.method = method;
        this.arguments = arguments;
        this.local = local;
        this.instance = instance;
    }

    public Method getMethod() {
        return method;
    }

    public String getMethodName() {
        return method.getName();
    }

    public Object[] getArguments() {
        return arguments;
    }

    /**
     * True for a call through a local home or local interface.
     */
    public boolean isLocal() {
        return local;
    }

    /**
     * The bean instance that a component method runs on; null for a home method.
     */
    public BeanInstance getInstance() {
        return instance;
    }

    public static Xid getXid() {
        return (Xid) xid.get();
    }

    public static void setXid(Xid id) {
        xid.set(id);
    }
}
