/*
 * Runs each call of one bean through a ContainerManagedTransactionInterceptor created with this
 * container. Subclasses supply invokeHomeMethod and invokeObjectMethod, the bean-facing end of a
 * call. invoke swaps in the module's class loader as the thread's context loader and saves the
 * thread's Xid, then restores both in a finally block whether the call returns or throws. start
 * and stop bring the interceptor up and down and register it as a platform MBean, in mirrored
 * order.
 */
package jrun.ejb;

import java.lang.management.ManagementFactory;

import javax.management.ObjectName;
import javax.transaction.TransactionManager;
import javax.transaction.xa.Xid;

import jrun.ejb.interceptors.ContainerManagedTransactionInterceptor;
import jrun.ejb.interceptors.TransactionInterceptor;
import jrun.ejb.metadata.EJBMetaData;

import solberel.kernel.ServiceAdapter;

/**
 * The container of one enterprise bean: each call runs through its interceptor, with the module's
 * class loader as the thread's context class loader, and ends in invokeHomeMethod or
 * invokeObjectMethod, which call the bean. The Xid bound to the thread is put back after it.
 */
public abstract class EJBContainer extends ServiceAdapter {

    private EJBMetaData metaData;
    private ClassLoader classLoader;
    private TransactionManager transactionManager;
    private TransactionInterceptor interceptor;
    private ObjectName objectName;

    protected EJBContainer(String module, EJBMetaData metaData, ClassLoader classLoader,
            TransactionManager transactionManager) throws Exception {
        this.metaData = metaData;
        this.classLoader = classLoader;
        this.transactionManager = transactionManager;
        setName(metaData.getEJBName());
        interceptor = new ContainerManagedTransactionInterceptor(this);
        // The empty domain puts the name in the MBean server's default domain. quote escapes
        // module and bean names containing characters such as commas or colons. Example: module
        // orders and bean Cart give ejb="Cart" and module="orders" as quoted keys.
        objectName = new ObjectName(":service=" + interceptor.getName() + ",module=" + ObjectName.quote(module)
                + ",ejb=" + ObjectName.quote(getName()));
    }

    public EJBMetaData getEJBMetaData() {
        return metaData;
    }

    public Class getBeanClass() {
        return metaData.getBeanClass();
    }

    public ClassLoader getClassLoader() {
        return classLoader;
    }

    public TransactionManager getTransactionManager() {
        return transactionManager;
    }

    public void start() throws Exception {
        super.start();
        interceptor.start();
        // Registered only after the interceptor starts, and stop unregisters it before stopping
        // the interceptor, so the MBean is visible only while the interceptor runs.
        ManagementFactory.getPlatformMBeanServer().registerMBean(interceptor, objectName);
    }

    public void stop() throws Exception {
        ManagementFactory.getPlatformMBeanServer().unregisterMBean(objectName);
        interceptor.stop();
        super.stop();
    }

    protected Object invoke(EJBInvocation ejbi, boolean home) throws Exception {
        Thread thread = Thread.currentThread();
        ClassLoader old = thread.getContextClassLoader();
        thread.setContextClassLoader(classLoader);
        // Saved before the call so that a transaction begun or suspended inside it does not leave
        // its Xid bound to the caller's thread.
        Xid xid = EJBInvocation.getXid();
        try {
            return home ? interceptor.invokeHomeMethod(ejbi) : interceptor.invokeObjectMethod(ejbi);
        } finally {
            EJBInvocation.setXid(xid);
            thread.setContextClassLoader(old);
        }
    }

    public abstract Object invokeHomeMethod(EJBInvocation ejbi) throws Exception;

    public abstract Object invokeObjectMethod(EJBInvocation ejbi) throws Exception;
}
