/*
 * Holds the login page and error page paths of a form-login-config; both stay null until set, and
 * nothing here checks them.
 */
package jrun.servlet.metadata;

/**
 * The form-login-config element of web.xml.
 */
public class FormLoginConfigMetaData {

	private String formLoginPage;
	private String formErrorPage;

	public String getFormLoginPage() {
		return formLoginPage;
	}

	public void setFormLoginPage(String formLoginPage) {
		this.formLoginPage = formLoginPage;
	}

	public String getFormErrorPage() {
		return formErrorPage;
	}

	public void setFormErrorPage(String formErrorPage) {
		this.formErrorPage = formErrorPage;
	}
}
