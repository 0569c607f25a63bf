/*
 * Serves one web application from a directory. init must run first: it parses WEB-INF/web.xml and
 * builds a class loader over WEB-INF/classes and the jars in WEB-INF/lib. start then creates the
 * listeners, servlet table, mappings, filters, any security and web services parts and the invoker
 * chain, and only at its end adds itself to the engine's list so that find routes requests to it.
 * Each request goes through serviceRequest, which decodes and maps the path, walks the invoker
 * chain with this object as its last invoker, and turns failures into statuses and web.xml error
 * pages. Dispatcher reuses the same mapping for forward and include.
 */
package jrun.servlet;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.EventListener;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import jrun.servlet.http.WebEndpoint;
import jrun.servlet.metadata.ErrorPageMetaData;
import jrun.servlet.metadata.FilterMetaData;
import jrun.servlet.metadata.ListenerMetaData;
import jrun.servlet.metadata.MappingMetaData;
import jrun.servlet.metadata.MimeMappingMetaData;
import jrun.servlet.metadata.ServletMetaData;
import jrun.servlet.metadata.WebAppMetaData;
import jrun.servlet.security.SecurityFilter;
import jrun.servlet.security.WebAppSecurity;
import jrun.servlet.security.WebAppSecurityService;
import jrun.servlet.session.Session;

import solberel.axis.AxisService;
import solberel.resource.ResourceURLStreamHandler;
import solberel.util.MultiKeyContainer;
import solberel.util.RB;

/**
 * A web application: a directory with WEB-INF/web.xml, its classes in WEB-INF/classes and
 * WEB-INF/lib. It maps a request to a servlet by web.xml's mappings (exact path, longest path
 * prefix, extension, the default "/" that FileServlet serves and "*.jsp" that JSPServlet serves
 * unless web.xml names others),
 * runs it through the invoker chain, whose last invoker runs the mapped filters and the servlet,
 * and shows web.xml's error page for an error status.
 */
public class WebApplicationService extends ServletEngineService implements WebApplication, Invoker {

	/**
	 * Index i of these names pairs with index i of the values dispatch builds for an include
	 * (request URI, context path, servlet path, path info, query string), so both arrays must keep
	 * the same order and length.
	 */
	private static final String[] INCLUDE_ATTRIBUTES = { "javax.servlet.include.request_uri",
			"javax.servlet.include.context_path", "javax.servlet.include.servlet_path",
			"javax.servlet.include.path_info", "javax.servlet.include.query_string" };
	/**
	 * Shared by every URL getResource makes, so opening one goes through this handler rather than
	 * the default file handler.
	 */
	private static final ResourceURLStreamHandler resourceHandler = new ResourceURLStreamHandler();

	/**
	 * Made absolute so that resource and real paths do not depend on the working directory.
	 */
	private final File root;
	/**
	 * find matches request URIs against this, and serviceRequest strips it off.
	 */
	private final String contextPath;
	/**
	 * Null until init parses web.xml.
	 */
	private WebAppMetaData metaData;
	/**
	 * Built in init with this class's loader as parent, so classes visible there are found before
	 * those of WEB-INF.
	 */
	private ClassLoader loader;
	private Session sessions;
	private final Hashtable attributes = new Hashtable();
	/**
	 * Listeners in the order added; start notifies context listeners in this order and stop in
	 * reverse, and the same list is handed to the session service.
	 */
	private final List listeners = new Vector();
	/**
	 * Servlet name to its descriptor; the built-in FileServlet and JSPServlet go in first, so a
	 * web.xml servlet of the same name replaces them.
	 */
	private final Hashtable servletData = new Hashtable();
	/**
	 * One instance per servlet name, created on first use by loadServlet and destroyed by stop.
	 */
	private final Hashtable servlets = new Hashtable();
	/**
	 * Searched by map in order; web.xml's mappings come before the built-in "/" and "*.jsp" ones,
	 * and since map keeps the first of equally ranked patterns, a web.xml mapping of the same
	 * pattern wins.
	 */
	private final Vector servletMappings = new Vector();
	/**
	 * Run by the last invoker in this order for each request whose path or servlet they match;
	 * security filters sit in front of web.xml's.
	 */
	private final Vector filters = new Vector();
	/**
	 * Extra invokers in the order added; buildInvokerChain copies them into invokerChain ahead of
	 * this object.
	 */
	private final Vector invokers = new Vector();
	private final JRunInvokerChain invokerChain = new JRunInvokerChain();
	/**
	 * Null unless web.xml has a login config or security constraints.
	 */
	private WebAppSecurity security;

	/**
	 * The directory named "default" is the root web application; any other is served under
	 * "/" and its name.
	 */
	public WebApplicationService(File root) {
		this.root = root.getAbsoluteFile();
		// For example a directory named "shop" gives "/shop", and one named "default" gives "".
		contextPath = "default".equals(root.getName()) ? "" : "/" + root.getName();
	}

	public void init() throws Exception {
		super.init();
		metaData = new WebAppMetaData();
		metaData.parse(new File(root, "WEB-INF/web.xml"));
		Vector urls = new Vector();
		// URLClassLoader treats a URL ending in "/" as a directory and any other as a jar;
		// File.toURI adds that slash only when the classes directory exists.
		urls.add(new File(root, "WEB-INF/classes/").toURI().toURL());
		// listFiles gives null when WEB-INF/lib is missing or not a directory, which the loop test
		// covers; only names ending in ".jar", in that case, are added.
		File[] jars = new File(root, "WEB-INF/lib").listFiles();
		for (int i = 0; jars != null && i < jars.length; i++) {
			if (jars[i].getName().endsWith(".jar"))
				urls.add(jars[i].toURI().toURL());
		}
		loader = new URLClassLoader((URL[]) urls.toArray(new URL[urls.size()]), getClass().getClassLoader());
	}

	/**
	 * Servlets, filters and listeners run with the web application's class loader as the
	 * thread's context class loader, which also chooses its comp/env.
	 */
	public void start() throws Exception {
		updateStatus(2);
		ClassLoader caller = Thread.currentThread().getContextClassLoader();
		// Set so that listener, filter and servlet classes created during startParts resolve
		// through this application's loader; the finally puts the caller's loader back even when a
		// part fails.
		Thread.currentThread().setContextClassLoader(loader);
		try {
			startParts();
		} finally {
			Thread.currentThread().setContextClassLoader(caller);
		}
		// with the caller's loader, which AxisService puts back after each of its calls
		if (new File(root, "WEB-INF/" + AxisService.getConfigFileLastName()).isFile()) {
			AxisService axis = new AxisService();
			// Named after the directory, e.g. "shop." followed by AxisService's last name, with
			// the directory name as its parent.
			axis.setName(root.getName() + "." + AxisService.getServiceLastName());
			axis.setParentName(root.getName());
			axis.setWebInfPath(new File(root, "WEB-INF").getPath());
			addService(axis);
		}
		// Added only after every part is up, so find never routes a request to a half-started
		// application; if any earlier step throws, it is never added.
		addWebApplication(this);
		super.start();
	}

	private void startParts() throws Exception {
		// Each listener class is loaded through the application's loader and made with its
		// no-argument constructor; a class that is not an EventListener fails the cast and ends
		// start.
		for (Iterator i = metaData.getListeners(); i.hasNext();)
			addListener((EventListener) loader.loadClass(((ListenerMetaData) i.next()).getListenerClass()).newInstance());
		// Created after web.xml's listeners are in the list, so any session listeners among them
		// are in the list the sessions receive.
		sessions = new Session(this, contextPath, listeners);
		ServletMetaData fileServlet = new ServletMetaData();
		fileServlet.setServletName("FileServlet");
		fileServlet.setServletClass("jrun.servlet.file.FileServlet");
		servletData.put("FileServlet", fileServlet);
		ServletMetaData jspServlet = new ServletMetaData();
		jspServlet.setServletName("JSPServlet");
		jspServlet.setServletClass("jrun.jsp.JSPServlet");
		servletData.put("JSPServlet", jspServlet);
		for (Iterator i = metaData.getServlets(); i.hasNext();) {
			ServletMetaData servlet = (ServletMetaData) i.next();
			servletData.put(servlet.getServletName(), servlet);
		}
		for (Iterator i = metaData.getServletMappings(); i.hasNext();)
			servletMappings.add(i.next());
		MappingMetaData defaultMapping = new MappingMetaData();
		defaultMapping.setServletName("FileServlet");
		defaultMapping.addUrlPattern("/");
		servletMappings.add(defaultMapping);
		MappingMetaData jspMapping = new MappingMetaData();
		jspMapping.setServletName("JSPServlet");
		jspMapping.addUrlPattern("*.jsp");
		servletMappings.add(jspMapping);
		// Filters are made in web.xml's declaration order; each collects the URL patterns and
		// servlet names of every filter mapping that names it, and is initialized before it joins
		// the list.
		for (Iterator i = metaData.getFilters(); i.hasNext();) {
			FilterMetaData data = (FilterMetaData) i.next();
			FilterObject filter = new FilterObject(this, (Filter) loader.loadClass(data.getFilterClass()).newInstance(), data);
			for (Iterator m = metaData.getFilterMappings(); m.hasNext();) {
				MappingMetaData mapping = (MappingMetaData) m.next();
				if (!data.getFilterName().equals(mapping.getFilterName()))
					continue;
				for (Iterator p = mapping.getUrlPatterns().iterator(); p.hasNext();)
					filter.addUrlPattern((String) p.next());
				if (mapping.getServletName() != null)
					filter.addServletName(mapping.getServletName());
			}
			filter.init();
			filters.add(filter);
		}
		// Security becomes a part service only when web.xml asks for it; addService starts the
		// service before its security filters are read.
		if (metaData.getLoginConfig() != null || metaData.getSecurityConstraints().hasNext()) {
			WebAppSecurityService service = new WebAppSecurityService();
			service.setName(root.getName() + ".WebAppSecurityService");
			addService(service);
			security = service;
			// n counts inserted security filters, so they keep their own order ahead of web.xml's:
			// with web.xml filters A, B and security filters S1, S2 the list becomes S1, S2, A, B.
			int n = 0;
			for (Iterator i = security.getSecurityFilters(); i.hasNext();) {
				FilterObject filter = (FilterObject) i.next();
				filter.addUrlPattern(((SecurityFilter) filter.getFilter()).getMapping());
				filters.add(n++, filter);
			}
		}
		// Built after the filters so the chain ends with this object; invokers added later rebuild
		// it.
		buildInvokerChain();
		// Context listeners learn of the start only once everything above is ready, in the order
		// they were added.
		for (int i = 0; i < listeners.size(); i++) {
			if (listeners.get(i) instanceof ServletContextListener)
				((ServletContextListener) listeners.get(i)).contextInitialized(new ServletContextEvent(this));
		}
	}

	public void stop() throws Exception {
		updateStatus(4);
		// Removed first so find sends no new request here while parts are torn down; super.stop
		// then stops the part services, newest first.
		removeWebApplication(this);
		super.stop();
		// Sessions end before servlets are destroyed, then filters go in list order, then context
		// listeners in the reverse of their start order.
		sessions.cancel();
		for (Enumeration e = servlets.elements(); e.hasMoreElements();)
			((Servlet) e.nextElement()).destroy();
		for (int i = 0; i < filters.size(); i++)
			((FilterObject) filters.get(i)).destroy();
		for (int i = listeners.size() - 1; i >= 0; i--) {
			if (listeners.get(i) instanceof ServletContextListener)
				((ServletContextListener) listeners.get(i)).contextDestroyed(new ServletContextEvent(this));
		}
		// Emptied so a later start builds these lists again rather than adding to them.
		servlets.clear();
		servletMappings.clear();
		filters.clear();
		listeners.clear();
	}

	public String getContextPath() {
		return contextPath;
	}

	public ClassLoader getClassLoader() {
		return loader;
	}

	/**
	 * The filters the last invoker runs, in order; a part of the web application may put its own
	 * in front.
	 */
	public List getFilters() {
		// The live list, not a copy: changes made through it apply from the next request's filter
		// selection on.
		return filters;
	}

	/**
	 * Adds an invoker that runs around each request, before the filters and the servlet.
	 */
	public void addInvoker(Invoker invoker) {
		// Rebuilt at once so this object stays the last invoker.
		invokers.add(invoker);
		buildInvokerChain();
	}

	private void buildInvokerChain() {
		// Cleared and refilled from invokers each time, with this object appended last.
		invokerChain.clear();
		for (int i = 0; i < invokers.size(); i++)
			invokerChain.add((Invoker) invokers.get(i));
		invokerChain.add(this);
	}

	/**
	 * The servlet for a path within the web application: { servlet name, servlet path, path info }.
	 */
	String[] map(String path) {
		// Every URL pattern of every mapping is ranked by FilterObject.match and the highest wins;
		// the strict comparison keeps the first of equal ranks, and name stays null when no
		// pattern ranks above -1.
		String name = null;
		String pattern = null;
		int best = -1;
		for (int i = 0; i < servletMappings.size(); i++) {
			MappingMetaData mapping = (MappingMetaData) servletMappings.get(i);
			for (Iterator p = mapping.getUrlPatterns().iterator(); p.hasNext();) {
				String candidate = (String) p.next();
				int rank = FilterObject.match(candidate, path);
				if (rank > best) {
					best = rank;
					name = mapping.getServletName();
					pattern = candidate;
				}
			}
		}
		if (best > 1 && best < Integer.MAX_VALUE) {
			String prefix = pattern.substring(0, pattern.length() - 2);
			return new String[] { name, prefix, path.length() > prefix.length() ? path.substring(prefix.length()) : null };
		}
		// For any other rank the whole path is the servlet path and there is no path info.
		return new String[] { name, path, null };
	}

	/**
	 * Synchronized, so concurrent first requests for a name create one instance and init finishes
	 * before another thread can get it; a servlet whose init throws is not kept, and the next call
	 * tries again.
	 */
	synchronized Servlet loadServlet(String name) throws ServletException {
		Servlet servlet = (Servlet) servlets.get(name);
		if (servlet == null) {
			ServletMetaData data = (ServletMetaData) servletData.get(name);
			// An unknown name and a class that cannot be loaded or made both give ServletException
			// with the same message, the latter carrying the cause.
			if (data == null)
				throw new ServletException(RB.getString(this, "WebApplicationService.noServlet", name));
			try {
				servlet = (Servlet) loader.loadClass(data.getServletClass()).newInstance();
			} catch (Exception e) {
				throw new ServletException(RB.getString(this, "WebApplicationService.noServlet", name), e);
			}
			servlet.init(new JRunServletConfig(this, name, data.getInitParams()));
			servlets.put(name, servlet);
		}
		return servlet;
	}

	/**
	 * Runs a request of this web application: a missing file gives 404, any other failure 500.
	 */
	void serviceRequest(ServletConnection connection) throws IOException {
		String uri = connection.getRequestURI();
		// When called from the engine's service, uri starts with the context path, since find
		// chose this application by it.
		String path = uri.substring(contextPath.length());
		// Everything from the first ';' is cut before decoding, so an encoded ';' inside the path
		// survives.
		if (path.indexOf(';') >= 0)
			path = path.substring(0, path.indexOf(';'));
		try {
			// '+' is first encoded as %2B so that URLDecoder, which turns '+' into a space, leaves
			// it a plus; a malformed escape such as "%zz" makes URLDecoder throw and the request
			// gets 400.
			path = URLDecoder.decode(path.replaceAll("\\+", "%2B"), "UTF-8");
		} catch (IllegalArgumentException e) {
			connection.sendError(ServletConnection.SC_BAD_REQUEST);
			return;
		}
		// Only the context itself was asked for, e.g. "/shop": the client is redirected to
		// "/shop/" so relative links resolve inside the application.
		if (path.length() == 0) {
			connection.sendRedirect(contextPath + "/");
			return;
		}
		String[] servlet = map(path);
		ForwardRequest request = ForwardRequest.create(connection, connection, this, uri, contextPath, servlet[1],
				servlet[2], connection.getQueryString(), null);
		request.setServletName(servlet[0]);
		connection.request = request;
		ClassLoader caller = Thread.currentThread().getContextClassLoader();
		// As in start, the context loader is the application's while its code runs and is put back
		// in finally.
		Thread.currentThread().setContextClassLoader(loader);
		try {
			invokerChain.init();
			invokerChain.invokeNext(request, connection);
		} catch (Throwable e) {
			// FileNotFoundException means 404 with its message and is not logged; any other
			// Throwable is logged with the URI and gives 500 with no message, in both cases only
			// while the response is uncommitted.
			int status = ServletConnection.SC_NOT_FOUND;
			if (!(e instanceof FileNotFoundException)) {
				getLogger().logError(uri, e);
				status = ServletConnection.SC_INTERNAL_SERVER_ERROR;
			}
			if (!connection.isCommitted())
				connection.sendError(status, e instanceof FileNotFoundException ? e.getMessage() : null);
		} finally {
			Thread.currentThread().setContextClassLoader(caller);
		}
		String location = null;
		// Searched only while the connection is in error; the loop goes through all error pages,
		// so the last one with the status wins.
		for (Iterator i = metaData.getErrorPages(); connection.error && i.hasNext();) {
			ErrorPageMetaData page = (ErrorPageMetaData) i.next();
			if (page.getErrorCode() == connection.getStatus())
				location = page.getLocation();
		}
		if (location != null && !connection.isCommitted()) {
			// error is cleared first so the engine's service writes no HTML body of its own
			// afterwards and the forward closes the output; a failing forward is only logged.
			connection.error = false;
			request.setAttribute("javax.servlet.error.status_code", new Integer(connection.getStatus()));
			request.setAttribute("javax.servlet.error.message", connection.message);
			request.setAttribute("javax.servlet.error.request_uri", uri);
			try {
				getRequestDispatcher(location).forward(request, connection);
			} catch (Exception e) {
				getLogger().logError(location, e);
			}
		}
	}

	/**
	 * The last invoker: runs the filters mapped to the request and the servlet, then moves the
	 * chain past its end.
	 */
	public void invoke(HttpServletRequest request, HttpServletResponse response, InvokerChain chain)
			throws IOException, ServletException {
		try {
			// requestBegin runs before any filter, and requestEnd in finally even when a filter or
			// the servlet throws.
			if (security != null)
				security.requestBegin(request);
			// The path is rebuilt from the servlet path and path info that serviceRequest set from
			// map, and mapped again for the servlet name.
			String path = request.getServletPath() + (request.getPathInfo() == null ? "" : request.getPathInfo());
			String name = map(path)[0];
			Vector mapped = new Vector();
			// Filters are kept in list order, so security filters run first; each is tested
			// against both the path and the servlet name.
			for (int i = 0; i < filters.size(); i++) {
				if (((FilterObject) filters.get(i)).matches(path, name))
					mapped.add(filters.get(i));
			}
			// A fresh Chain per request, since it holds the position in the filter list.
			new Chain(mapped, loadServlet(name)).doFilter(request, response);
		} finally {
			if (security != null)
				security.requestEnd();
			// In finally, so the chain moves on even when the request failed; if invokeNext
			// returns normally, the earlier exception still propagates.
			chain.invokeNext(request, response);
		}
	}

	/**
	 * Each doFilter call runs the next mapped filter with this chain, and the call after the last
	 * filter runs the servlet, so a filter that never calls doFilter stops the request there. With
	 * filters A and B, A calls doFilter, which runs B, whose doFilter runs the servlet.
	 */
	private static class Chain implements FilterChain {

		private final Vector filters;
		private final Servlet servlet;
		/**
		 * Index of the next filter; starts at 0 and only grows.
		 */
		private int next;

		Chain(Vector filters, Servlet servlet) {
			this.filters = filters;
			this.servlet = servlet;
		}

		public void doFilter(ServletRequest request, ServletResponse response) throws IOException, ServletException {
			if (next < filters.size())
				((FilterObject) filters.get(next++)).getFilter().doFilter(request, response, this);
			else
				servlet.service(request, response);
		}
	}

	/**
	 * The response as an included servlet sees it: its status and headers are ignored.
	 */
	private static class IncludeResponse extends HttpServletResponseWrapper {

		IncludeResponse(HttpServletResponse response) {
			super(response);
		}

		public void setStatus(int status) {
		}

		public void setStatus(int status, String message) {
		}

		public void setHeader(String name, String value) {
		}

		public void addHeader(String name, String value) {
		}

		public void setIntHeader(String name, int value) {
		}

		public void addIntHeader(String name, int value) {
		}

		public void setDateHeader(String name, long date) {
		}

		public void addDateHeader(String name, long date) {
		}

		/**
		 * Content type and length are dropped too, so the including servlet's stay; body output
		 * passes through the wrapper unchanged.
		 */
		public void setContentType(String type) {
		}

		public void setContentLength(int length) {
		}
	}

	/**
	 * Forwards or includes a path of this web application with the parameters of its query
	 * merged in front of the request's.
	 */
	private class Dispatcher implements RequestDispatcher {

		private final String path;
		private final String query;

		Dispatcher(String path) {
			// "/menu.jsp?x=1" splits into path "/menu.jsp" and query "x=1"; a path without '?' has
			// a null query.
			int q = path.indexOf('?');
			this.path = q < 0 ? path : path.substring(0, q);
			query = q < 0 ? null : path.substring(q + 1);
		}

		public void forward(ServletRequest request, ServletResponse response) throws ServletException, IOException {
			// Uncommitted buffered output is dropped; on a committed response the Servlet API has
			// resetBuffer throw IllegalStateException.
			response.resetBuffer();
			dispatch((HttpServletRequest) request, (HttpServletResponse) response, false);
			// Only when the response is the connection itself and not in error is its output
			// closed, so the forward ends the response body.
			if (response instanceof ServletConnection && !((ServletConnection) response).error)
				response.getOutputStream().close();
		}

		public void include(ServletRequest request, ServletResponse response) throws ServletException, IOException {
			// Runs with the original request and a response that ignores status and headers.
			dispatch((HttpServletRequest) request, new IncludeResponse((HttpServletResponse) response), true);
		}

		private void dispatch(HttpServletRequest request, HttpServletResponse response, boolean include)
				throws ServletException, IOException {
			MultiKeyContainer params = null;
			// The dispatcher's query is parsed with the request's character encoding and handed to
			// ForwardRequest as extra parameters.
			if (query != null) {
				params = new MultiKeyContainer();
				params.addQueryString(query, request.getCharacterEncoding());
			}
			String[] servlet = map(path);
			ForwardRequest forward;
			Object[] saved = new Object[INCLUDE_ATTRIBUTES.length];
			// An include keeps the caller's URI, paths and query on the request and describes the
			// target only in the include attributes: including "/menu.jsp?x=1" from "/shop" sets
			// request_uri "/shop/menu.jsp", context_path "/shop", query_string "x=1", and servlet
			// path and path info from map.
			if (include) {
				forward = ForwardRequest.create(request, response, WebApplicationService.this, request.getRequestURI(),
						request.getContextPath(), request.getServletPath(), request.getPathInfo(), request.getQueryString(), params);
				String[] values = { contextPath + path, contextPath, servlet[1], servlet[2], query };
				for (int i = 0; i < values.length; i++) {
					// Values already present, say from an outer include, are saved and put back in
					// finally even when the servlet throws.
					saved[i] = forward.getAttribute(INCLUDE_ATTRIBUTES[i]);
					forward.setAttribute(INCLUDE_ATTRIBUTES[i], values[i]);
				}
			} else {
				// A forward gives the request the target's URI, servlet path and path info; the
				// query is the dispatcher's when it has one, else the request's.
				forward = ForwardRequest.create(request, response, WebApplicationService.this, contextPath + path, contextPath,
						servlet[1], servlet[2], query == null ? request.getQueryString() : query, params);
			}
			forward.setServletName(servlet[0]);
			try {
				// The target servlet runs directly: mapped filters and invokers are not applied to
				// a forward or include.
				loadServlet(servlet[0]).service(forward, response);
			} finally {
				for (int i = 0; include && i < saved.length; i++)
					forward.setAttribute(INCLUDE_ATTRIBUTES[i], saved[i]);
			}
		}
	}

	// WebApplication

	public ServletContext getServletContext() {
		// The application serves as its own servlet context and, in getServletEngine, its own
		// engine.
		return this;
	}

	public WebAppMetaData getWebAppMetaData() {
		return metaData;
	}

	public Session getSessionService() {
		return sessions;
	}

	public ServletEngineService getServletEngine() {
		return this;
	}

	public void addListener(EventListener listener) {
		// A listener added after start's notification loop gets no contextInitialized call.
		listeners.add(listener);
	}

	// ServletContext

	public ServletContext getContext(String uri) {
		// Searches every started application, so the result may be another one, or null when none
		// serves uri.
		return find(uri);
	}

	/**
	 * Reports Servlet API version 2.4.
	 */
	public int getMajorVersion() {
		return 2;
	}

	public int getMinorVersion() {
		return 4;
	}

	public String getServerInfo() {
		return WebEndpoint.serverDesc;
	}

	public String getServletContextName() {
		return root.getName();
	}

	/**
	 * From web.xml's mime mappings, else the JDK's table.
	 */
	public String getMimeType(String file) {
		// The extension is what follows the last '.', or the whole name when there is none; e.g.
		// "logo.PNG" gives "PNG", matched against web.xml ignoring case before the JDK's file name
		// map is asked.
		String extension = file.substring(file.lastIndexOf('.') + 1);
		for (Iterator i = metaData.getMimeMappings(); i.hasNext();) {
			MimeMappingMetaData mapping = (MimeMappingMetaData) i.next();
			if (mapping.getExtension().equalsIgnoreCase(extension))
				return mapping.getMimeType();
		}
		return URLConnection.getFileNameMap().getContentTypeFor(file);
	}

	public Set getResourcePaths(String path) {
		// A trailing '/' is added so each entry is the directory path plus a name, e.g. "/WEB-INF"
		// gives "/WEB-INF/web.xml" and "/WEB-INF/lib/"; a missing path or a plain file gives null.
		if (!path.endsWith("/"))
			path += "/";
		File[] files = new File(root, path).listFiles();
		if (files == null)
			return null;
		Set paths = new HashSet();
		for (int i = 0; i < files.length; i++)
			paths.add(path + files[i].getName() + (files[i].isDirectory() ? "/" : ""));
		return paths;
	}

	/**
	 * A file of the web application; its connection gives no stream for a directory.
	 */
	public URL getResource(String path) throws MalformedURLException {
		// Paths must start with '/', else MalformedURLException; a file that does not exist gives
		// null.
		if (!path.startsWith("/"))
			throw new MalformedURLException(path);
		File file = new File(root, path);
		return file.exists() ? new URL(null, file.toURI().toString(), resourceHandler) : null;
	}

	public InputStream getResourceAsStream(String path) {
		try {
			URL url = getResource(path);
			// Any IOException, including MalformedURLException for a path without a leading '/',
			// gives null.
			return url == null ? null : url.openStream();
		} catch (IOException e) {
			return null;
		}
	}

	public RequestDispatcher getRequestDispatcher(String path) {
		// Relative paths get no dispatcher.
		return path.startsWith("/") ? new Dispatcher(path) : null;
	}

	public RequestDispatcher getNamedDispatcher(String name) {
		return null;
	}

	/**
	 * getServlet, getServlets and getServletNames are deprecated in the Servlet API, which has
	 * them give null and empty enumerations.
	 */
	public Servlet getServlet(String name) {
		return null;
	}

	public Enumeration getServlets() {
		return Collections.enumeration(new ArrayList());
	}

	public Enumeration getServletNames() {
		return Collections.enumeration(new ArrayList());
	}

	public void log(String message) {
		getLogger().logInfo(message);
	}

	public void log(Exception e, String message) {
		getLogger().logError(message, e);
	}

	public void log(String message, Throwable t) {
		getLogger().logError(message, t);
	}

	public String getRealPath(String path) {
		// Resolved under the root directory whether or not the file exists.
		return new File(root, path).getPath();
	}

	public String getInitParameter(String name) {
		// Each call wraps web.xml's context params in a new JRunServletConfig with no servlet name
		// and asks it.
		return new JRunServletConfig(this, null, metaData.getContextParams()).getInitParameter(name);
	}

	public Enumeration getInitParameterNames() {
		return new JRunServletConfig(this, null, metaData.getContextParams()).getInitParameterNames();
	}

	public Object getAttribute(String name) {
		return attributes.get(name);
	}

	public Enumeration getAttributeNames() {
		return attributes.keys();
	}

	public void setAttribute(String name, Object value) {
		// A null value removes the name, as ServletContext requires; Hashtable would reject a null
		// value.
		if (value == null)
			attributes.remove(name);
		else
			attributes.put(name, value);
	}

	public void removeAttribute(String name) {
		attributes.remove(name);
	}
}
