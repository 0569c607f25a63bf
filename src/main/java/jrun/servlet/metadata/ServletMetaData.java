/*
 * Holds one servlet element: its name, its class, its init parameters and its security-role-refs,
 * the last two kept in insertion order.
 */
package jrun.servlet.metadata;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import jrun.j2ee.metadata.SecurityRoleRefMetaData;

/**
 * A servlet element of web.xml.
 */
public class ServletMetaData {

	private String servletName;
	private String servletClass;
	private List initParams = new ArrayList();
	/**
	 * Read through getSecurityRoleRefs as an iterator, while init parameters come back from
	 * getInitParams as the live list.
	 */
	private List securityRoleRefs = new ArrayList();

	public String getServletName() {
		return servletName;
	}

	public void setServletName(String servletName) {
		this.servletName = servletName;
	}

	public String getServletClass() {
		return servletClass;
	}

	public void setServletClass(String servletClass) {
		this.servletClass = servletClass;
	}

	public void addInitParam(ParamMetaData param) {
		initParams.add(param);
	}

	public List getInitParams() {
		return initParams;
	}

	public void addSecurityRoleRef(SecurityRoleRefMetaData roleRef) {
		securityRoleRefs.add(roleRef);
	}

	public Iterator getSecurityRoleRefs() {
		return securityRoleRefs.iterator();
	}
}
