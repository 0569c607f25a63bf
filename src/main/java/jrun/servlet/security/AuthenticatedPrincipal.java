package jrun.servlet.security;

import java.security.Principal;
import java.util.Map;

import javax.servlet.http.HttpSession;

/**
 * A user who logged in to a web application, with the security context opened for him.
 */
public class AuthenticatedPrincipal implements Principal
{
    private String name;
    private Object contextId;
    private HttpSession session;
    private WebAppSecurity appSecurity;

    public AuthenticatedPrincipal(String name, Object contextId, HttpSession session,
                                  WebAppSecurity appSecurity)
    {
        this.name = name;
        this.contextId = contextId;
        this.session = session;
        this.appSecurity = appSecurity;
    }

    public String getName()
    {
        return name;
    }

    public Object getContextId()
    {
        return contextId;
    }

    /**
     * BASIC, FORM, DIGEST or CLIENT_CERT.
     */
    public String getAuthType()
    {
        return appSecurity.getWebAppMetaData().getLoginConfig().getAuthMethod();
    }

    /**
     * Whether the user has the role, as the servlet names it in its security-role-refs.
     */
    public boolean isUserInRole(String role, String servletName)
    {
        Map roleRefs = (Map) appSecurity.getServletRoleRefs().get(servletName);
        if (roleRefs != null && roleRefs.get(role) != null)
            role = (String) roleRefs.get(role);
        return appSecurity.isPrincipalInRole(this, role);
    }

    /**
     * Ends the login: the session no longer has this user.
     */
    public void logoff()
    {
        appSecurity.logoff(session, contextId);
    }

    public String toString()
    {
        return name;
    }
}
