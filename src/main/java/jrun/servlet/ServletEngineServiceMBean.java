/*
 * Exposes the servlet engine to management, adding removal of a part service.
 */
package jrun.servlet;

import solberel.kernel.ServiceMBean;

public interface ServletEngineServiceMBean extends ServiceMBean {

	public void removeService(ServiceMBean service);
}
