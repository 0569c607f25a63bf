/*
 * Gathers what is read from one web application's descriptor: context parameters, servlets and
 * their mappings, filters and their mappings, listeners, MIME mappings, error pages, welcome
 * files, security constraints and the login config. Repeated elements go into lists kept in
 * insertion order, while the welcome-file list and the login config are single objects that a
 * second set call replaces. Context parameters come back as the live list; every other list is
 * read through an iterator.
 */
package jrun.servlet.metadata;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import solberel.xml.XMLMetaData;

/**
 * A web application's descriptor, WEB-INF/web.xml.
 */
public class WebAppMetaData extends XMLMetaData {

	private List contextParams = new ArrayList();
	private List servlets = new ArrayList();
	private List servletMappings = new ArrayList();
	private List filters = new ArrayList();
	/**
	 * Filter mappings use the same MappingMetaData type as servlet mappings but sit in their own
	 * list, so the two kinds are never mixed when read back.
	 */
	private List filterMappings = new ArrayList();
	private List listeners = new ArrayList();
	private List mimeMappings = new ArrayList();
	private List errorPages = new ArrayList();
	private WelcomeFileListMetaData welcomeFileList;
	private List securityConstraints = new ArrayList();
	/**
	 * Null until setLoginConfig is called; AuthUtil.getRealm and
	 * AuthenticatedPrincipal.getAuthType dereference it without a check, so they need it set
	 * first.
	 */
	private LoginConfigMetaData loginConfig;

	public void addContextParam(ParamMetaData param) {
		contextParams.add(param);
	}

	public List getContextParams() {
		return contextParams;
	}

	public void addServlet(ServletMetaData servlet) {
		servlets.add(servlet);
	}

	public Iterator getServlets() {
		return servlets.iterator();
	}

	public void addServletMapping(MappingMetaData mapping) {
		servletMappings.add(mapping);
	}

	public Iterator getServletMappings() {
		return servletMappings.iterator();
	}

	public void addFilter(FilterMetaData filter) {
		filters.add(filter);
	}

	public Iterator getFilters() {
		return filters.iterator();
	}

	public void addFilterMapping(MappingMetaData mapping) {
		filterMappings.add(mapping);
	}

	public Iterator getFilterMappings() {
		return filterMappings.iterator();
	}

	public void addListener(ListenerMetaData listener) {
		listeners.add(listener);
	}

	public Iterator getListeners() {
		return listeners.iterator();
	}

	public void addMimeMapping(MimeMappingMetaData mapping) {
		mimeMappings.add(mapping);
	}

	public Iterator getMimeMappings() {
		return mimeMappings.iterator();
	}

	public void addErrorPage(ErrorPageMetaData page) {
		errorPages.add(page);
	}

	public Iterator getErrorPages() {
		return errorPages.iterator();
	}

	public void setWelcomeFileList(WelcomeFileListMetaData welcomeFileList) {
		this.welcomeFileList = welcomeFileList;
	}

	public WelcomeFileListMetaData getWelcomeFileList() {
		return welcomeFileList;
	}

	public void addSecurityConstraint(SecurityConstraintMetaData constraint) {
		securityConstraints.add(constraint);
	}

	public Iterator getSecurityConstraints() {
		return securityConstraints.iterator();
	}

	public void setLoginConfig(LoginConfigMetaData loginConfig) {
		this.loginConfig = loginConfig;
	}

	public LoginConfigMetaData getLoginConfig() {
		return loginConfig;
	}
}
