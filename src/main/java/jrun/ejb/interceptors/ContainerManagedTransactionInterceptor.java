package jrun.ejb.interceptors;

import java.lang.reflect.Method;
import java.rmi.RemoteException;
import java.util.HashMap;

import javax.ejb.EJBException;
import javax.ejb.SessionSynchronization;
import javax.ejb.TransactionRequiredLocalException;
import javax.ejb.TransactionRolledbackLocalException;
import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.TransactionRequiredException;
import javax.transaction.TransactionRolledbackException;
import javax.transaction.xa.Xid;

import jrun.ejb.ClientInvokableContainer;
import jrun.ejb.EJBContainer;
import jrun.ejb.EJBInvocation;
import jrun.ejb.OutsideTransactionScopeException;
import jrun.ejb.metadata.EJBMetaData;
import jrun.ejb.metadata.SessionMetaData;
import jrun.transaction.TransactionTypes;

import solberel.tyrex.tm.TyrexTransaction;
import solberel.tyrex.tm.TyrexTransactionManager;
import solberel.util.RB;
import solberel.util.Trace;

/**
 * Interceptor that applies the container-managed transaction attributes
 * of the bean's methods to each invocation.
 */
public class ContainerManagedTransactionInterceptor
    extends TransactionInterceptor
    implements ContainerManagedTransactionInterceptorMBean, TransactionTypes {
  /**
   * Cache of transaction type per Method. The key is the Method alone, so the type found on the
   * first call is returned for every later call of that method, local or remote.
   */
  private HashMap transactionTypes; // Map<Method, Byte>
  /**
   * 1 means the bean is a stateful session bean implementing SessionSynchronization, 0 means it is
   * not. Until start() sets it, handleSessionSynchronization does nothing because the value is not
   * 1.
   */
  private int supportsSessionSync = -1; // -1 = not yet established

  /**
   * Constructs a ContainerManagedTransactionInterceptor object.
   *
   * @param ejbContainer EJBContainer object that this Interceptor is
   *   associated with.
   */
  public ContainerManagedTransactionInterceptor(EJBContainer ejbContainer) {
    super(ejbContainer);
    transactionTypes = new HashMap();
    setName("ContainerManagedTransactionInterceptor");
  }

  /**
   * Performs all necessary steps to invoke an EJBObject or EJBLocalObject
   * method. Calls handleTransactionException when necessary.
   *
   * @param ejbi EJBInvocation object to be passed to the endpoint.
   * @param isHomeMethod boolean that indicates if the method to be invoked is
   *   an EJBHome or EJBLocalHome method.
   * @return Object The return value of the invocation result.
   * @exception Exception If an exception is encountered during invocation.
   */
  protected Object invokeTransactedMethod(EJBInvocation ejbi,
                                          boolean isHomeMethod) throws
      Exception {
    Object result = null;

    byte transactionType;

    // determine type of transaction
    EJBContainer theEJBContainer = getContainer();

    // Only a ClientInvokableContainer can tell a remote call from a local one. Other containers
    // always look up the type as local.
    if (theEJBContainer instanceof ClientInvokableContainer) {
      ClientInvokableContainer container = (ClientInvokableContainer)
          theEJBContainer;

      transactionType = getTransactionType(ejbi.getMethod(), isHomeMethod,
                                           !container.isLocalInvocation(ejbi));
    } // end if ()
    else {
      transactionType = getTransactionType(ejbi.getMethod(), isHomeMethod,
                                           false);
    } // end else

    // The manager is fetched lazily on first use. The casts below require it to be a
    // TyrexTransactionManager.
    if (tm == null) {
      tm = getContainer().getTransactionManager();
    } // end if ()
    // Stays NO_TRANSACTION unless an ACTIVE or MARKED_ROLLBACK transaction is found below. The
    // other statuses are treated as no transaction.
    int txstatus = Status.STATUS_NO_TRANSACTION;
    // get transaction status from the Xid bound to the invocation
    Xid xid = EJBInvocation.getXid();

    if (Trace.clustertrn) {
      Trace.trace("ContainerManagedTransactionInterceptor.invokeTransactedMethod: xid ="
          + xid + ", method = " + ejbi.getMethod().getName() +
          ", declaring class = " +
          ejbi.getMethod().getDeclaringClass().getName());
    } // end if ()
    javax.transaction.Transaction origTX = null; // saved TX for suspend/resume
    // An Xid already bound to the invocation thread takes precedence over the manager's current
    // transaction.
    if (xid != null) {
      javax.transaction.Transaction transaction = ( (TyrexTransactionManager) tm).
          getTransaction(xid);

      if (transaction != null) {
        // only an active or rollback-marked transaction is used
        if ( (transaction.getStatus() == Status.STATUS_ACTIVE) ||
            (transaction.getStatus() == Status.STATUS_MARKED_ROLLBACK)) {
          // The returned transaction is made current again in the finally below, on both normal
          // and exceptional exit.
          origTX = ( (TyrexTransaction) transaction).
              makeCurrentTransactionIfNecessary();
          txstatus = transaction.getStatus();
          if (Trace.clustertrn) {
            Trace.trace("ContainerManagedTransactionInterceptor.invokeTransactedMethod: got Active transaction!");
          }
        }
      } // end if ()
      else {
        if (Trace.clustertrn) {
          Trace.trace(
              "ContainerManagedTransactionInterceptor.invokeTransactedMethod: got Inactive transaction!");
        }
        // If we had an Xid, but couldn't find a TX for it,
        // clear the Xid from the thread.
        EJBInvocation.setXid(null);
        xid = null;
      } // end else
    } // end if ()

    // With no usable Xid, the thread's current transaction is adopted and its Xid is bound, so
    // nested invocations find the same transaction.
    if (xid == null) {
      javax.transaction.Transaction currentTransaction = tm.getTransaction();

      if ( (currentTransaction != null) &&
          ( (currentTransaction.getStatus() == Status.STATUS_ACTIVE) ||
           (currentTransaction.getStatus() == Status.STATUS_MARKED_ROLLBACK))) {
        txstatus = currentTransaction.getStatus();

        xid = ( (TyrexTransaction) currentTransaction).getXid();
        EJBInvocation.setXid(xid);
      } // end if ()
    } // end if ()
    try { // the original current TX is restored afterwards
      // Types come from getTransactionType, which has already mapped UNSPECIFIED to REQUIRED.
      switch (transactionType) {
        case NOT_SUPPORTED:
          result = invokeNotSupported(ejbi, txstatus, isHomeMethod);

          break;

        case REQUIRED:
          result = invokeRequired(ejbi, txstatus, isHomeMethod);

          break;

        case SUPPORTS:
          // No transaction is begun or suspended, so the method runs in the caller's transaction
          // if there is one.
          try {
            if (isHomeMethod) {
              result = getNext().invokeHomeMethod(ejbi);
            } // end if ()
            else {
              result = getNext().invokeObjectMethod(ejbi);
            } // end else
          } // end try
          catch (Exception e) {
            handleTransactionException(e, ejbi, txstatus, transactionType,
                                       isHomeMethod);
          } // end catch

          break;

        case REQUIRES_NEW:
          result = invokeRequiresNew(ejbi, txstatus, isHomeMethod);

          break;

        case MANDATORY:

          // Checked before invoking, so the bean is never called without a transaction.
          if (txstatus == Status.STATUS_NO_TRANSACTION) {
            String errorString = RB.getString(this,
                "ContainerManagedTransactionInterceptor.transactionMandatory",
                container.getName(), ejbi.getMethodName());

            if (ejbi.isLocal()) {
              throw new TransactionRequiredLocalException(errorString);
            } // end if ()
            else {
              throw new TransactionRequiredException(errorString);
            } // end else
          } // end if ()

          try {
            if (isHomeMethod) {
              result = getNext().invokeHomeMethod(ejbi);
            } // end if ()
            else {
              result = getNext().invokeObjectMethod(ejbi);
            } // end else
          } // end try
          catch (Exception e) {
            handleTransactionException(e, ejbi, txstatus, MANDATORY, isHomeMethod);
          } // end catch

          break;

        case NEVER:

          // Local callers get an EJBException and remote callers get a RemoteException. The bean
          // is not called.
          if (txstatus != Status.STATUS_NO_TRANSACTION) {
            String errorString = RB.getString(this,
                "ContainerManagedTransactionInterceptor.transactionNotAllowed",
                container.getName(), ejbi.getMethodName());

            if (ejbi.isLocal()) {
              throw new EJBException(errorString);
            } // end if ()
            else {
              throw new RemoteException(errorString);
            } // end else
          } // end if ()

          // There is no handler here, so exceptions reach the caller unchanged and no transaction
          // is marked for rollback.
          if (isHomeMethod) {
            result = getNext().invokeHomeMethod(ejbi);
          } // end if ()
          else {
            result = getNext().invokeObjectMethod(ejbi);
          } // end else

          break;
      } // end switch ()
    } finally {
      if (origTX != null) {
        ( (TyrexTransaction) origTX).makeCurrentTransactionIfNecessary();
      } // end if ()
    } // end finally ()

    return result;
  } // end invokeTransactedMethod ()

  /**
   * Runs the method outside any transaction. A caller's transaction is suspended for the call and
   * resumed afterwards.
   */
  private Object invokeNotSupported(EJBInvocation ejbi, int txstatus,
                                    boolean isHomeMethod) throws Exception {
    Object result = null;
    Transaction suspendedTX = null;

    if ( (txstatus == Status.STATUS_ACTIVE) ||
        (txstatus == Status.STATUS_MARKED_ROLLBACK)) {
      try {
        suspendedTX = tm.suspend();
        // Cleared so that nested invocations do not pick up the suspended transaction through the
        // Xid.
        EJBInvocation.setXid(null);
      } // end try
      catch (Exception e) {
        getLogger().logError(RB.getString(
            ContainerManagedTransactionInterceptor.class,
            "ContainerManagedTransactionInterceptor.suspendFailure",
            container.getName(), ejbi.getMethodName()));
        handleTransactionException(e, ejbi);
      } // end catch

    } // end if ()

    try {
      if (isHomeMethod) {
        result = getNext().invokeHomeMethod(ejbi);
      } // end if ()
      else {
        result = getNext().invokeObjectMethod(ejbi);
      } // end else
    } // end try
    catch (Exception e) {
      // Rethrown as is, without marking any transaction for rollback.
      throw e;
    } // end catch
    finally {
      // Resumed even when the call failed. The Xid is rebound so the caller's later calls see its
      // transaction again.
      if (suspendedTX != null) {
        try {
          tm.resume(suspendedTX);
          EJBInvocation.setXid( ( (TyrexTransaction) tm.getTransaction()).
                               getXid());
        } // end try
        catch (Exception e) {
          getLogger().logError(RB.getString(
              ContainerManagedTransactionInterceptor.class,
              "ContainerManagedTransactionInterceptor.resumeFailure",
              container.getName(), ejbi.getMethodName()));
          handleTransactionException(e, ejbi);
        } // end catch
      } // end if ()
    } // end finally

    return result;
  } // end invokeNotSupported ()

  /**
   * Joins the caller's transaction, or begins one and commits it when the caller has none.
   */
  private Object invokeRequired(EJBInvocation ejbi, int txstatus,
                                boolean isHomeMethod) throws Exception {
    Object result = null;
    // Only a transaction begun here is committed here. A caller's transaction is left to the
    // caller.
    boolean beganTM = false;

    if (txstatus == Status.STATUS_NO_TRANSACTION) {
      tm.begin();

      // bind the new transaction's Xid to the invocation
      TyrexTransaction tyrexTX = (TyrexTransaction) tm.getTransaction();

      EJBInvocation.setXid(tyrexTX.getXid());

      beganTM = true;

      if (!isHomeMethod) {
        // Session synchronization is only registered on a transaction begun here, and never for
        // home methods.
        handleSessionSynchronization(ejbi);
      } // end if ()
    } // end if ()

    try {
      if (isHomeMethod) {
        result = getNext().invokeHomeMethod(ejbi);
      } // end if ()
      else {
        result = getNext().invokeObjectMethod(ejbi);
      } // end else
    } // end try
    catch (Exception e) {
      // Example: with no incoming transaction, a RuntimeException marks the new transaction
      // rollback-only and is rethrown. The commit in the finally then fails with
      // RollbackException, which is only logged, so the caller sees the original exception.
      handleTransactionException(e, ejbi, txstatus, REQUIRED, isHomeMethod);
    } // end catch
    finally {
      if (beganTM) {
        try {
          // Unbound before commit so the Xid is never left on the thread, even if commit throws.
          EJBInvocation.setXid(null);

          tm.commit();
        } // end try
        catch (RollbackException rex) {
          if (getLogger().isInfoEnabled()) {
            getLogger().logInfo(RB.getString(
                ContainerManagedTransactionInterceptor.class,
                "ContainerManagedTransactionInterceptor.rollback",
                container.getName(), ejbi.getMethodName()));
          } // end if ()
        } // end catch
        catch (Exception e) {
          // Other commit failures reach the caller as a system exception.
          if (ejbi.isLocal()) {
            throw new EJBException(e);
          } // end if ()
          throw new RemoteException(e.toString(), e);
        } // end catch
      } // end if ()
    } // end finally

    return result;
  } // end invokeRequired ()

  /**
   * Always runs the method in a new transaction. A caller's transaction is suspended first and
   * resumed after the new one ends.
   */
  private Object invokeRequiresNew(EJBInvocation ejbi, int txstatus,
                                   boolean isHomeMethod) throws Exception {
    Object result = null;
    Transaction suspendedTX = null;
    boolean beganTM = false;

    if ( (txstatus == Status.STATUS_ACTIVE) ||
        (txstatus == Status.STATUS_MARKED_ROLLBACK)) {
      try {
        suspendedTX = tm.suspend();
        EJBInvocation.setXid(null);
      } // end try
      catch (Exception e) {
        getLogger().logError(RB.getString(
            ContainerManagedTransactionInterceptor.class,
            "ContainerManagedTransactionInterceptor.requiresNewSuspendFailure",
            container.getName(), ejbi.getMethodName()));
        handleTransactionException(e, ejbi);
      } // end catch

    } // end if ()

    try {
      // Begun even when no caller transaction was found.
      tm.begin();

      EJBInvocation.setXid( ( (TyrexTransaction) tm.getTransaction()).getXid());

      ( (TyrexTransaction) tm.getTransaction()).getXid();
      beganTM = true;

      if (isHomeMethod) {
        result = getNext().invokeHomeMethod(ejbi);
      } // end if ()
      else {
        handleSessionSynchronization(ejbi);
        result = getNext().invokeObjectMethod(ejbi);
      } // end else
    } // end try
    catch (Exception e) {
      // The caller's transaction, if any, is suspended at this point and is not what this path
      // acts on.
      handleTransactionException(e, ejbi);
    } // end catch
    finally {
      try {
        // The new transaction is committed before the suspended one is resumed. The nested finally
        // resumes it even when commit throws.
        if (beganTM) {
          EJBInvocation.setXid(null);
          tm.commit();
        } // end if ()
      } // end try
      catch (RollbackException rex) {
        if (getLogger().isInfoEnabled()) {
          getLogger().logInfo(RB.getString(
              ContainerManagedTransactionInterceptor.class,
              "ContainerManagedTransactionInterceptor.rollback",
              container.getName(), ejbi.getMethodName()));
        } // end if ()
      } // end catch
      catch (Exception ce) {
        if (ejbi.isLocal()) {
          throw new EJBException(ce);
        } // end if ()
        throw new RemoteException(ce.toString(), ce);
      }
      finally {
        // Resuming rebinds the caller's Xid so later calls run in the caller's transaction again.
        if (suspendedTX != null) {
          try {
            tm.resume(suspendedTX);
            EJBInvocation.setXid( ( (TyrexTransaction) tm.getTransaction()).
                                 getXid());
          } // end try
          catch (Exception e) {
            getLogger().logError(RB.getString(
                ContainerManagedTransactionInterceptor.class,
                "ContainerManagedTransactionInterceptor.resumeFailure",
                container.getName(), ejbi.getMethodName()));
            handleTransactionException(e, ejbi);
          } // end catch
        } // end if
      } // end finally
    } // end finally

    return result;
  } // end invokeRequiresNew ()

  /**
   * Marks the transaction for rollback on system exceptions and either
   * rethrows the exception or reports the rollback of the caller's
   * transaction to the client.
   *
   * @param e Exception generated during invocation.
   * @param ejbi EJBInvocation object that was passed to the endpoint.
   * @param txstatus Current status of container managed transaction.
   * @param transactionType Specified transaction attribute of the method.
   * @param isHomeMethod boolean that indicates if the method invoked was an
   *   EJBHome or EJBLocalHome method.
   * @exception Exception Exception to be sent back to the client.
   */
  public void handleTransactionException(Exception e, EJBInvocation ejbi,
                                         int txstatus, int transactionType,
                                         boolean isHomeMethod) throws Exception {
    // True for application exceptions, which leave the transaction unmarked.
    boolean gotAppException = false;

    try {
      // OutsideTransactionScopeException counts as an application exception even if it is a
      // runtime or system exception. So does any checked exception that is not a RemoteException
      // or SystemException.
      if ( (e instanceof OutsideTransactionScopeException) ||
          !(e instanceof RuntimeException || e instanceof RemoteException ||
            e instanceof SystemException || e instanceof EJBException)) {
        gotAppException = true;
      } // end if ()
      else { // It should cause this methods' tx to rollback

        try {
          // Marks the thread's current transaction. With no transaction the call fails, and the
          // failure is only logged.
          tm.setRollbackOnly();
        } // end try
        catch (Exception nestedException) {
          getLogger().logError(nestedException);
        } // end catch

      } // end if..then..else
    } // end try
    finally {
      // If the method ran in the caller's transaction, that transaction
      // is now marked for rollback, so a TransactionRolledback exception
      // is returned instead. Home methods and exceptions outside the
      // scope of a transaction are passed on unchanged.
      if ( (txstatus != Status.STATUS_NO_TRANSACTION) && !isHomeMethod &&
          !gotAppException
          && (transactionType == REQUIRED || transactionType == SUPPORTS ||
              transactionType == MANDATORY)) {
        // The wrapped cause is logged rather than the wrapper itself.
        if (e instanceof RemoteException) {
          getLogger().logError( ( (RemoteException) e).detail);
        } // end if ()
        else if (e instanceof EJBException) {
          getLogger().logError( ( (EJBException) e).getCausedByException());
        } // end else if ()
        else {
          getLogger().logError(e);
        } // end else

        String errorString = RB.getString(
            ContainerManagedTransactionInterceptor.class,
            "ContainerManagedTransactionInterceptor.rollback",
            container.getName(), ejbi.getMethodName());

        // Local clients get the local variant, remote clients the remote one. Either one replaces
        // the original exception.
        if (ejbi.isLocal()) {
          throw new TransactionRolledbackLocalException(errorString);
        } // end if ()
        else {
          throw new TransactionRolledbackException(errorString);
        } // end else
      } // end if ()
    } // end finally

    // Called without an incoming transaction (or with an application
    // exception), so the client sees the original exception.
    throw e;
  } // end handleTransactionException ()

  /**
   * Registers a stateful SessionSynchronization bean with the current transaction and calls
   * afterBegin. Registration happens first, so afterBegin is only called once registration has
   * succeeded.
   */
  private void handleSessionSynchronization(EJBInvocation ejbi) {
    if (supportsSessionSync == 1) {
      try {
        tm.getTransaction().registerSynchronization(ejbi.getInstance());

        ejbi.getInstance().afterBegin();
      } // end try
      catch (Exception e) {
        getLogger().logError(RB.getString(
            ContainerManagedTransactionInterceptor.class,
            "ContainerManagedTransactionInterceptor.syncFailure",
            container.getName()));
        // The failure is only logged; the invocation continues.
      } // end catch

    } // end if ()
  } // end handleSessionSynchronization ()

  /**
   * Looks up the method's transaction type in the bean's metadata on first use and caches it.
   * UNSPECIFIED is stored as REQUIRED, so no caller ever sees UNSPECIFIED.
   */
  private synchronized byte getTransactionType(Method method, boolean isHomeMethod,
                                  boolean isRemote) {
    Byte byteType = (Byte) transactionTypes.get(method);

    if (byteType == null) { // not found in map, so parse the descriptor
      EJBMetaData metaData = container.getEJBMetaData();
      byte type = metaData.getMethodTransactionType(method.getName(),
                                                    method.getParameterTypes(),
                                                    isRemote);

      if (type == UNSPECIFIED) { // treated as Required
        byteType = new Byte(REQUIRED);
      } // end if ()
      else { // use actual type
        byteType = new Byte(type);
      } // end else

      // Cached after mapping, so later calls skip both the metadata lookup and the mapping.
      transactionTypes.put(method, byteType);
    } // end if ()

    return byteType.byteValue();
  } // end getTransactionType ()

  /**
   * Start the Interceptor.
   */
  public void start() throws Exception {
    super.start();

    // Decided only once. A later restart keeps the earlier value.
    if (supportsSessionSync < 0) {
      supportsSessionSync = 0;

      EJBMetaData metaData = container.getEJBMetaData();

      if (metaData.isSession()) {
        SessionMetaData sMetaData = (SessionMetaData) metaData;

        // Stateless session beans never get synchronization callbacks, even if the bean class
        // implements SessionSynchronization.
        if (!sMetaData.isStateless() &&
            SessionSynchronization.class.isAssignableFrom(container.getBeanClass())) {
          supportsSessionSync = 1;
        } // end if ()
      } // end if ()
    } // end if ()
  } // end start ()

} // end ContainerManagedTransactionInterceptor

// ////////////////////////////////////////////////////////////////
// end ContainerManagedTransactionInterceptor.java
// ////////////////////////////////////////////////////////////////
