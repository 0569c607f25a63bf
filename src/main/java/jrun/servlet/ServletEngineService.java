package jrun.servlet;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Vector;

import javax.management.ObjectInstance;

import jrun.servlet.security.ServletUsers;

import solberel.kernel.JRun;
import solberel.kernel.ServiceAdapter;
import solberel.kernel.ServiceMBean;
import solberel.util.RB;

/**
 * The servlet engine: hands each request to the started web application whose context path
 * begins its URI, and keeps the services that are part of a web application (security, web
 * services), stopping them with it.
 */
public class ServletEngineService extends ServiceAdapter implements ServletEngineServiceMBean {

	/** The started web applications, the longest context path first. */
	private static final Vector webapps = new Vector();
	private static final ServletUsers noUsers = new ServletUsers();

	private final Vector services = new Vector();

	static synchronized void addWebApplication(WebApplicationService webapp) {
		int i = 0;
		while (i < webapps.size() && ((WebApplicationService) webapps.get(i)).getContextPath().length() > webapp.getContextPath().length())
			i++;
		webapps.add(i, webapp);
	}

	static synchronized void removeWebApplication(WebApplicationService webapp) {
		webapps.remove(webapp);
	}

	public static synchronized WebApplicationService[] getWebApplications() {
		return (WebApplicationService[]) webapps.toArray(new WebApplicationService[webapps.size()]);
	}

	/**
	 * The web application that serves uri, or null.
	 */
	static WebApplicationService find(String uri) {
		WebApplicationService[] apps = getWebApplications();
		for (int i = 0; i < apps.length; i++) {
			String context = apps[i].getContextPath();
			if (uri.startsWith(context) && (uri.length() == context.length() || "/;".indexOf(uri.charAt(context.length())) >= 0))
				return apps[i];
		}
		return null;
	}

	/**
	 * Runs one request; an error without a page of the web application gets a short HTML body.
	 */
	public static void service(ServletConnection connection) throws IOException {
		WebApplicationService webapp = find(connection.getRequestURI());
		if (webapp == null)
			connection.sendError(ServletConnection.SC_NOT_FOUND);
		else
			webapp.serviceRequest(connection);
		if (connection.error && !connection.isCommitted()) {
			String status = connection.getStatus() + " " + RB.getString(ServletConnection.class, "status." + connection.getStatus());
			connection.setContentType("text/html");
			PrintWriter out = connection.getWriter();
			out.print("<html><head><title>" + status + "</title></head><body><h1>" + status + "</h1>");
			out.print(connection.message == null ? "" : escape(connection.message));
			out.print("</body></html>");
		}
	}

	static String escape(String s) {
		return s.replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;");
	}

	/**
	 * Starts a service as part of this one.
	 */
	public void addService(ServiceAdapter service) throws Exception {
		service.setParentService(this);
		services.add(service);
		JRun.startService(service, service.getName());
	}

	public void removeService(ServiceMBean service) {
		services.remove(service);
	}

	public void stop() throws Exception {
		for (int i = services.size() - 1; i >= 0; i--)
			JRun.stopService((ServiceAdapter) services.get(i));
		services.clear();
		super.stop();
	}

	/**
	 * The users logged in to web applications, kept by ServletUsersService; none while that
	 * service is not running.
	 */
	public ServletUsers getServletUsers() {
		try {
			ObjectInstance usersService = findObjectInstance("ServletUsersService", false);
			if (usersService != null)
				return (ServletUsers) invokeMethod(usersService.getObjectName(), "getServletUsers", null, null);
		} catch (Exception e) {
			getLogger().logError(e);
		}
		return noUsers;
	}
}
