/*
 * Serves one name and a list of ParamMetaData both as ServletConfig and FilterConfig, answering
 * parameter lookups by walking the list each time rather than indexing it.
 */
package jrun.servlet;

import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

import javax.servlet.FilterConfig;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;

import jrun.servlet.metadata.ParamMetaData;

/**
 * The configuration of a servlet or filter: its name, init parameters and web application.
 */
public class JRunServletConfig implements ServletConfig, FilterConfig {

	private final ServletContext context;
	private final String name;
	private final List initParams;

	/**
	 * @param initParams ParamMetaData
	 */
	public JRunServletConfig(ServletContext context, String name, List initParams) {
		this.context = context;
		this.name = name;
		this.initParams = initParams;
	}

	public WebApplication getWebApplication() {
		// The cast assumes the context given to the constructor is a WebApplication; any other
		// context throws ClassCastException.
		return (WebApplication) context;
	}

	public ServletContext getServletContext() {
		return context;
	}

	public String getServletName() {
		return name;
	}

	public String getFilterName() {
		return name;
	}

	public String getInitParameter(String name) {
		for (int i = 0; i < initParams.size(); i++) {
			ParamMetaData param = (ParamMetaData) initParams.get(i);
			// With duplicate names the first in list order wins; no match gives null.
			if (param.getParamName().equals(name))
				return param.getParamValue();
		}
		return null;
	}

	public Enumeration getInitParameterNames() {
		Vector names = new Vector();
		// Names come in list order, duplicates kept.
		for (int i = 0; i < initParams.size(); i++)
			names.add(((ParamMetaData) initParams.get(i)).getParamName());
		return names.elements();
	}
}
