/*
 * Serves one session bean through JDK dynamic proxies that share a single Handler. The Handler
 * answers Object methods and identity checks in the proxy itself. Home and business calls go
 * through EJBContainer.invoke and its interceptor, end in invokeHomeMethod or invokeObjectMethod,
 * and reach the bean by reflection. start builds the remote and local proxies the descriptor names
 * and binds each home in the server context; stop unbinds them. Stateless calls borrow an instance
 * from the idle pool, while each stateful create makes an instance tied to its own component proxy
 * until remove.
 */
package jrun.ejb;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;
import java.util.ArrayList;

import javax.ejb.EJBException;
import javax.ejb.NoSuchObjectLocalException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import javax.transaction.Status;
import javax.transaction.TransactionManager;

import jrun.ejb.metadata.ClientInvokableMetaData;
import jrun.ejb.metadata.SessionMetaData;
import jrun.naming.NamingService;

import solberel.util.ContextUtil;
import solberel.util.RB;

/**
 * The container of a session bean. Its homes, bound in JNDI, and the component objects they hand
 * out are proxies in the server's process; their calls go through the container. A stateless
 * home hands out one component object whose calls take an idle instance; a stateful home creates
 * an instance for each component object.
 */
public class ClientInvokableContainer extends EJBContainer {

    private ClientInvokableMetaData metaData;
    private boolean stateless;
    private Object home;
    private Object localHome;
    private Object remoteObject;
    private Object localObject;
    /**
     * Stateless instances that are not running a call; every access synchronizes on the list
     * itself.
     */
    private ArrayList idle = new ArrayList();
    private SessionContext context;

    public ClientInvokableContainer(String module, SessionMetaData metaData, ClassLoader classLoader,
            TransactionManager transactionManager) throws Exception {
        super(module, metaData, classLoader, transactionManager);
        this.metaData = metaData;
        stateless = metaData.isStateless();
        // One SessionContext proxy is shared by all instances. Its Handler has no instance and is
        // neither local nor a home, so its calls reach contextMethod or the home getters.
        context = (SessionContext) Proxy.newProxyInstance(classLoader, new Class[] { SessionContext.class },
                new Handler(false, false, null));
    }

    /**
     * Answered from the invocation: calls made through a local home or local object proxy are
     * local.
     */
    public boolean isLocalInvocation(EJBInvocation ejbi) {
        return ejbi.isLocal();
    }

    public void start() throws Exception {
        super.start();
        // Home and object proxies exist only for the views the descriptor names. The stateless
        // component objects are built once here and shared by every client.
        if (metaData.getHome() != null) {
            home = proxy(metaData.getHome(), false, true, null);
            remoteObject = proxy(metaData.getRemote(), false, false, null);
            // rebind replaces any object already bound under that JNDI name.
            ContextUtil.rebind(NamingService.serverContext, metaData.getJNDIName(), home);
        }
        if (metaData.getLocalHome() != null) {
            localHome = proxy(metaData.getLocalHome(), true, true, null);
            localObject = proxy(metaData.getLocal(), true, false, null);
            ContextUtil.rebind(NamingService.serverContext, metaData.getLocalJNDIName(), localHome);
        }
    }

    public void stop() throws Exception {
        // Only a home that start bound is unbound; home stays null when the descriptor names no
        // remote home.
        if (home != null)
            NamingService.serverContext.unbind(metaData.getJNDIName());
        if (localHome != null)
            NamingService.serverContext.unbind(metaData.getLocalJNDIName());
        super.stop();
    }

    /**
     * create<METHOD>: a stateful bean gets a new instance and its ejbCreate<METHOD>.
     */
    public Object invokeHomeMethod(EJBInvocation ejbi) throws Exception {
        // A stateless create creates nothing and returns the shared object; instances are taken
        // only when a business method runs.
        if (stateless)
            return ejbi.isLocal() ? localObject : remoteObject;
        BeanInstance instance = newInstance();
        // The create method name maps to its ejbCreate twin with the same parameter types:
        // createLarge gives ejbCreateLarge, and create gives ejbCreate.
        call(instance.getBean(), "ejbC" + ejbi.getMethodName().substring(1), ejbi);
        // Each stateful create gets a fresh proxy whose Handler holds the new instance.
        return ejbi.isLocal() ? proxy(metaData.getLocal(), true, false, instance)
                : proxy(metaData.getRemote(), false, false, instance);
    }

    /**
     * A business method, or remove(), which ends a stateful instance with ejbRemove.
     */
    public Object invokeObjectMethod(EJBInvocation ejbi) throws Exception {
        Object bean = ejbi.getInstance().getBean();
        // The Handler rejects every other javax.ejb method, so only remove() gets here. For a
        // stateless bean it returns null without calling ejbRemove.
        if (ejbi.getMethod().getDeclaringClass().getName().startsWith("javax.ejb."))
            return stateless ? null : call(bean, "ejbRemove", ejbi);
        return call(bean, ejbi.getMethodName(), ejbi);
    }

    /**
     * Calls the bean's method. A system exception of the bean reaches the interceptor as an
     * EJBException (local call) or a RemoteException; application exceptions pass as they are.
     */
    private Object call(Object bean, String name, EJBInvocation ejbi) throws Exception {
        try {
            // getMethod finds only a public bean method with the interface method's exact
            // parameter types.
            return bean.getClass().getMethod(name, ejbi.getMethod().getParameterTypes()).invoke(bean, ejbi.getArguments());
        } catch (InvocationTargetException e) {
            Throwable t = e.getTargetException();
            // Checked exceptions and Errors pass unchanged. A RuntimeException becomes a
            // RemoteException for a remote caller. For a local caller it becomes an EJBException,
            // and one that is already an EJBException is rethrown as it is.
            if (t instanceof Exception && !(t instanceof RuntimeException))
                throw (Exception) t;
            if (!(t instanceof RuntimeException))
                throw (Error) t;
            if (!ejbi.isLocal())
                throw new RemoteException(t.toString(), t);
            throw t instanceof EJBException ? (EJBException) t : new EJBException((Exception) t);
        }
    }

    private BeanInstance newInstance() throws Exception {
        // Every instance gets the shared context before any ejbCreate runs.
        Object bean = getBeanClass().newInstance();
        ((SessionBean) bean).setSessionContext(context);
        // Stateless instances run their no-argument ejbCreate here, because their home's create
        // never reaches the bean.
        if (stateless)
            bean.getClass().getMethod("ejbCreate", new Class[0]).invoke(bean, new Object[0]);
        return new BeanInstance(bean);
    }

    private Object proxy(String interfaceName, boolean local, boolean isHome, BeanInstance instance)
            throws Exception {
        Class type = getClassLoader().loadClass(interfaceName);
        // The interface is loaded through the module's class loader, so the proxy implements the
        // module's own copy of it.
        return Proxy.newProxyInstance(getClassLoader(), new Class[] { type }, new Handler(local, isHome, instance));
    }

    /**
     * Serves a home, a component object or the beans' SessionContext.
     */
    private class Handler implements InvocationHandler {

        private boolean local;
        private boolean isHome;
        private BeanInstance instance;

        Handler(boolean local, boolean isHome, BeanInstance instance) {
            this.local = local;
            this.isHome = isHome;
            this.instance = instance;
        }

        /**
         * The order of the checks matters: Object methods, the home getters and SessionContext
         * methods are handled before the general javax.ejb rejection would catch them.
         */
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            String name = method.getName();
            Class declaring = method.getDeclaringClass();
            if (declaring == Object.class)
                return name.equals("equals") ? Boolean.valueOf(proxy == args[0]) : method.invoke(this, args);
            if (name.equals("getEJBHome"))
                return home;
            if (name.equals("getEJBLocalHome"))
                return localHome;
            // Also true for EJBContext methods, since SessionContext extends EJBContext.
            if (declaring.isAssignableFrom(SessionContext.class))
                return contextMethod(name);
            // Identity comparison: stateless clients share one proxy and are always identical,
            // while each stateful proxy is identical only to itself.
            if (name.equals("isIdentical"))
                return Boolean.valueOf(proxy == args[0]);
            boolean remove = !isHome && name.equals("remove");
            // Methods such as getHandle, getPrimaryKey or a home's remove are refused with an
            // EJBException locally or a RemoteException remotely.
            if (declaring.getName().startsWith("javax.ejb.") && !remove) {
                String message = RB.getString(ClientInvokableContainer.this, "ClientInvokableContainer.notSupported", name, getName());
                throw local ? (Exception) new EJBException(message) : new RemoteException(message);
            }
            if (isHome)
                return ClientInvokableContainer.this.invoke(new EJBInvocation(method, args, local, null), true);
            // A stateless call borrows an idle instance, or a new one. A stateful call uses the
            // bound instance, which is null after a successful remove.
            BeanInstance bean = stateless ? takeIdle() : instance;
            if (bean == null) {
                String message = RB.getString(ClientInvokableContainer.this, "ClientInvokableContainer.removed", getName());
                throw local ? (Exception) new NoSuchObjectLocalException(message) : new NoSuchObjectException(message);
            }
            try {
                Object result = ClientInvokableContainer.this.invoke(new EJBInvocation(method, args, local, bean), false);
                // Cleared only when remove returned; if ejbRemove throws, the instance stays
                // usable.
                if (remove && !stateless)
                    instance = null;
                return result;
            } finally {
                // The borrowed stateless instance goes back to the pool even when the call threw.
                if (stateless) {
                    synchronized (idle) {
                        idle.add(bean);
                    }
                }
            }
        }

        /**
         * Only setRollbackOnly and getRollbackOnly work on the current transaction; any other
         * context method throws IllegalStateException.
         */
        private Object contextMethod(String name) throws Exception {
            TransactionManager tm = getTransactionManager();
            if (name.equals("setRollbackOnly")) {
                tm.setRollbackOnly();
                return null;
            }
            if (name.equals("getRollbackOnly"))
                return Boolean.valueOf(tm.getStatus() == Status.STATUS_MARKED_ROLLBACK);
            throw new IllegalStateException(RB.getString(ClientInvokableContainer.this, "ClientInvokableContainer.notSupported", name, getName()));
        }
    }

    private BeanInstance takeIdle() throws Exception {
        synchronized (idle) {
            // Last in, first out. A new instance is created outside the lock, so creation does not
            // block other callers returning instances.
            if (!idle.isEmpty())
                return (BeanInstance) idle.remove(idle.size() - 1);
        }
        return newInstance();
    }
}
