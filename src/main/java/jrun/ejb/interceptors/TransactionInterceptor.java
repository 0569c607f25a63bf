package jrun.ejb.interceptors;

import javax.transaction.Status;
import javax.transaction.TransactionManager;

import jrun.ejb.EJBContainer;
import jrun.ejb.EJBInvocation;
import jrun.transaction.TransactionTypes;

import solberel.kernel.ServiceAdapter;

/**
 * The base of the interceptors that give a container's calls their transactions. The next link
 * is the container, which invokes the bean.
 */
public abstract class TransactionInterceptor extends ServiceAdapter {

    protected TransactionManager tm;
    protected EJBContainer container;

    public TransactionInterceptor(EJBContainer container) {
        this.container = container;
    }

    public EJBContainer getContainer() {
        return container;
    }

    public EJBContainer getNext() {
        return container;
    }

    public Object invokeHomeMethod(EJBInvocation ejbi) throws Exception {
        return invokeTransactedMethod(ejbi, true);
    }

    public Object invokeObjectMethod(EJBInvocation ejbi) throws Exception {
        return invokeTransactedMethod(ejbi, false);
    }

    protected abstract Object invokeTransactedMethod(EJBInvocation ejbi, boolean isHomeMethod) throws Exception;

    public abstract void handleTransactionException(Exception e, EJBInvocation ejbi, int txstatus,
            int transactionType, boolean isHomeMethod) throws Exception;

    /**
     * A failure outside any caller's transaction: a system exception marks the thread's current
     * transaction for rollback; the exception is thrown on as it is.
     */
    public void handleTransactionException(Exception e, EJBInvocation ejbi) throws Exception {
        handleTransactionException(e, ejbi, Status.STATUS_NO_TRANSACTION, TransactionTypes.REQUIRES_NEW, false);
    }
}
