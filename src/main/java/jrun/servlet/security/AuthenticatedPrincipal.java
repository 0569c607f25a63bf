package jrun.servlet.security;

import java.security.Principal;

/**
 * A user who logged in to a web application.
 */
public abstract class AuthenticatedPrincipal implements Principal {

	/**
	 * BASIC, FORM, DIGEST or CLIENT_CERT.
	 */
	public abstract String getAuthType();

	/**
	 * Whether the user has the role, as the servlet names it in its security-role-refs.
	 */
	public abstract boolean isUserInRole(String role, String servletName);
}
