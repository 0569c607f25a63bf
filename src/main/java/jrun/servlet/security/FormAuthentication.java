package jrun.servlet.security;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Form-based authentication: the request is saved in the session and the login page shown in its
 * place; JSecurityCheckFilter logs the user in and sends him back to the saved request.
 */
public class FormAuthentication
{
    public static boolean authenticate(WebAppSecurity appSecurity,
                                       HttpServletRequest request,
                                       HttpServletResponse response,
                                       WebResourceCollection resource)
    {
        String query = request.getQueryString();
        AuthUtil.saveState(request.getSession(),
                           request.getRequestURI() + (query == null ? "" : "?" + query));
        try {
            request.getRequestDispatcher(appSecurity.getLoginPage()).forward(request, response);
        } catch (Exception e) {
            appSecurity.getLogger().logError(e);
        }
        return false;
    }
}
