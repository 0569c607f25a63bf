package jrun.servlet;

import java.util.Vector;

import javax.servlet.Filter;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;

import jrun.servlet.metadata.FilterMetaData;

/**
 * A filter of a web application with its configuration and the URL patterns and servlet names it
 * is mapped to.
 */
public class FilterObject {

	private final Filter filter;
	private final JRunServletConfig config;
	private final Vector urlPatterns = new Vector();
	private final Vector servletNames = new Vector();

	public FilterObject(ServletContext context, Filter filter, FilterMetaData data) {
		this.filter = filter;
		config = new JRunServletConfig(context, data.getFilterName(), data.getInitParams());
	}

	public void init() throws ServletException {
		filter.init(config);
	}

	public void destroy() {
		filter.destroy();
	}

	public Filter getFilter() {
		return filter;
	}

	public String getFilterName() {
		return config.getFilterName();
	}

	public void addUrlPattern(String urlPattern) {
		urlPatterns.add(urlPattern);
	}

	public void addServletName(String servletName) {
		servletNames.add(servletName);
	}

	public boolean matches(String path, String servletName) {
		for (int i = 0; i < urlPatterns.size(); i++) {
			if (match((String) urlPatterns.get(i), path) >= 0)
				return true;
		}
		return servletNames.contains(servletName) || servletNames.contains("*");
	}

	/**
	 * How well a URL pattern matches a path within the web application: -1 not at all, 0 the
	 * default "/", 1 an extension "*.ext", 2 plus the prefix length for a path "/prefix/*",
	 * Integer.MAX_VALUE the exact path.
	 */
	public static int match(String pattern, String path) {
		if (pattern.equals(path))
			return Integer.MAX_VALUE;
		if (pattern.endsWith("/*")) {
			String prefix = pattern.substring(0, pattern.length() - 2);
			return path.equals(prefix) || path.startsWith(prefix + "/") ? 2 + prefix.length() : -1;
		}
		if (pattern.startsWith("*."))
			return path.substring(path.lastIndexOf('/') + 1).endsWith(pattern.substring(1)) ? 1 : -1;
		return pattern.equals("/") ? 0 : -1;
	}
}
