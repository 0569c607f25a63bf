package jrun.servlet.security;

import java.security.Principal;
import java.util.Collection;
import java.util.Map;

import javax.servlet.http.HttpSession;

import jrun.servlet.metadata.WebAppMetaData;

import solberel.kernel.ServiceMBean;
import solberel.logger.Logger;

public interface WebAppSecurityServiceMBean extends ServiceMBean
{
    public WebAppMetaData getWebAppMetaData();
    public Logger getLogger();

    public String getLoginPage();
    public String getErrorPage();

    /**
     * Opens a security context for the user and keeps the user for the session.
     */
    public AuthenticatedPrincipal authenticate(String username, String password, HttpSession session)
        throws Exception;
    public void logoff(HttpSession session, Object contextId);
    public void setRuntimeContext(AuthenticatedPrincipal user);

    /**
     * True when the user holds one of the roles.
     */
    public boolean isAuthorized(Principal user, Collection roleNames);
    public boolean isPrincipalInRole(Principal user, String role);

    /**
     * Servlet name -> (role-name -> role-link).
     */
    public Map getServletRoleRefs();
}
