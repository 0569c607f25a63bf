/*
 * Holds the auth method, realm name and nested form-login-config of a login-config element, each
 * null until set and replaced by a second set call.
 */
package jrun.servlet.metadata;

/**
 * The login-config element of web.xml.
 */
public class LoginConfigMetaData {

	private String authMethod;
	private String realmName;
	/**
	 * Null unless setFormLoginConfig was called with an object.
	 */
	private FormLoginConfigMetaData formLoginConfig;

	public String getAuthMethod() {
		return authMethod;
	}

	public void setAuthMethod(String authMethod) {
		this.authMethod = authMethod;
	}

	public String getRealmName() {
		return realmName;
	}

	public void setRealmName(String realmName) {
		this.realmName = realmName;
	}

	public FormLoginConfigMetaData getFormLoginConfig() {
		return formLoginConfig;
	}

	public void setFormLoginConfig(FormLoginConfigMetaData formLoginConfig) {
		this.formLoginConfig = formLoginConfig;
	}
}
