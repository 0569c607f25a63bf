/*
 * Holds one filter's name, class and init-param entries, filled through the setters and
 * addInitParam and read back through the getters.
 */
package jrun.servlet.metadata;

import java.util.ArrayList;
import java.util.List;

/**
 * A filter element of web.xml.
 */
public class FilterMetaData {

	private String filterName;
	private String filterClass;
	private List initParams = new ArrayList();

	public String getFilterName() {
		return filterName;
	}

	public void setFilterName(String filterName) {
		this.filterName = filterName;
	}

	public String getFilterClass() {
		return filterClass;
	}

	public void setFilterClass(String filterClass) {
		this.filterClass = filterClass;
	}

	public void addInitParam(ParamMetaData param) {
		initParams.add(param);
	}

	/**
	 * Replaces the list outright, so entries added earlier are dropped and later addInitParam
	 * calls go into the caller's list; with null, addInitParam throws NullPointerException.
	 */
	public void setInitParams(List initParams) {
		this.initParams = initParams;
	}

	public List getInitParams() {
		return initParams;
	}
}
