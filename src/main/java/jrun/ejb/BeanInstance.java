/*
 * Wraps one bean object and, once registered with a transaction as its Synchronization, forwards
 * the completion callbacks to the bean's SessionSynchronization methods. The bean must implement
 * that interface or the casts fail. RemoteException from the completion callbacks becomes an
 * unchecked EJBException, since Synchronization declares no checked exceptions.
 */
package jrun.ejb;

import java.rmi.RemoteException;

import javax.ejb.EJBException;
import javax.ejb.SessionSynchronization;
import javax.transaction.Status;
import javax.transaction.Synchronization;

/**
 * A bean instance of the container. Registered with a transaction, it hands the completion on to
 * the bean's SessionSynchronization callbacks.
 */
public class BeanInstance implements Synchronization {

    private Object bean;

    public BeanInstance(Object bean) {
        this.bean = bean;
    }

    public Object getBean() {
        return bean;
    }

    public void afterBegin() throws RemoteException {
        ((SessionSynchronization) bean).afterBegin();
    }

    public void beforeCompletion() {
        try {
            ((SessionSynchronization) bean).beforeCompletion();
        } catch (RemoteException e) {
            throw new EJBException(e);
        }
    }

    /**
     * A committed status maps to true; any other final status, such as rolled back, maps to false.
     */
    public void afterCompletion(int status) {
        try {
            ((SessionSynchronization) bean).afterCompletion(status == Status.STATUS_COMMITTED);
        } catch (RemoteException e) {
            throw new EJBException(e);
        }
    }
}
