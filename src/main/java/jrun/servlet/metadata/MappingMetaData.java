/*
 * Holds one mapping element: the servlet name for a servlet-mapping or the filter name for a
 * filter-mapping, plus its URL patterns in the order added.
 */
package jrun.servlet.metadata;

import java.util.ArrayList;
import java.util.List;

/**
 * A servlet-mapping or filter-mapping element of web.xml.
 */
public class MappingMetaData {

	private String servletName;
	private String filterName;
	/**
	 * getUrlPatterns returns this list itself, so a caller's changes to it show up here.
	 */
	private List urlPatterns = new ArrayList();

	public String getServletName() {
		return servletName;
	}

	public void setServletName(String servletName) {
		this.servletName = servletName;
	}

	public String getFilterName() {
		return filterName;
	}

	public void setFilterName(String filterName) {
		this.filterName = filterName;
	}

	public void addUrlPattern(String urlPattern) {
		urlPatterns.add(urlPattern);
	}

	public List getUrlPatterns() {
		return urlPatterns;
	}
}
