/*
 * Holds one name and value pair, which FilterMetaData, ServletMetaData and WebAppMetaData use for
 * init and context parameters; both are stored as given.
 */
package jrun.servlet.metadata;

/**
 * An init-param or context-param element of web.xml.
 */
public class ParamMetaData {

	private String paramName;
	private String paramValue;

	public String getParamName() {
		return paramName;
	}

	public void setParamName(String paramName) {
		this.paramName = paramName;
	}

	public String getParamValue() {
		return paramValue;
	}

	public void setParamValue(String paramValue) {
		this.paramValue = paramValue;
	}
}
