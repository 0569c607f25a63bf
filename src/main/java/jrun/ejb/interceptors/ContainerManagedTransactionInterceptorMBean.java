package jrun.ejb.interceptors;

import solberel.kernel.ServiceMBean;

/**
 * The management interface of a container's ContainerManagedTransactionInterceptor.
 */
public interface ContainerManagedTransactionInterceptorMBean extends ServiceMBean {
}
