package jrun.servlet.metadata;

/**
 * An error-page element of web.xml for an error code.
 */
public class ErrorPageMetaData {

	private int errorCode;
	private String location;

	public int getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}
}
