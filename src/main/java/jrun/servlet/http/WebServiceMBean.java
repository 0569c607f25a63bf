package jrun.servlet.http;

import solberel.kernel.ServiceMBean;

public interface WebServiceMBean extends ServiceMBean {

	/**
	 * The port the service listens on.
	 */
	public int getPort();
}
