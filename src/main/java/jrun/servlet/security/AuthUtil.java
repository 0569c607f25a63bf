package jrun.servlet.security;

import java.io.IOException;
import java.util.Collection;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jrun.naming.NamingService;
import jrun.security.JRunUserManager;

import solberel.util.Trace;

/**
 * What the authentication schemes share: the request saved in the session while its user logs
 * in, the request URI, and logging a user in.
 */
public class AuthUtil
{
    public static final Integer AUTH_STATE_NONE = new Integer(0);
    // A request waits for its user to log in.
    public static final Integer AUTH_STATE_SAVED = new Integer(1);
    // The user logged in and is sent back to the saved request.
    public static final Integer AUTH_STATE_VALID = new Integer(2);

    private static final String STATE = "jrun.servlet.security.state";
    private static final String SAVED_REQUEST = "jrun.servlet.security.request";

    /**
     * Saves the URI and query of the request that asked for a login; null clears them.
     */
    public static void saveState(HttpSession session, String savedRequest)
    {
        if (savedRequest == null) {
            session.removeAttribute(STATE);
            session.removeAttribute(SAVED_REQUEST);
        } else {
            session.setAttribute(STATE, AUTH_STATE_SAVED);
            session.setAttribute(SAVED_REQUEST, savedRequest);
        }
    }

    public static Integer getState(HttpSession session)
    {
        Integer state = (Integer) session.getAttribute(STATE);
        return state == null ? AUTH_STATE_NONE : state;
    }

    public static void setState(HttpSession session, Integer state)
    {
        session.setAttribute(STATE, state);
    }

    public static String getSavedRequest(HttpSession session)
    {
        return (String) session.getAttribute(SAVED_REQUEST);
    }

    /**
     * The request's URI without its path parameters (;jsessionid=...).
     */
    public static String getRequestURI(HttpServletRequest request)
    {
        String uri = request.getRequestURI();
        int semicolon = uri.indexOf(';');
        return semicolon < 0 ? uri : uri.substring(0, semicolon);
    }

    /**
     * The user's password kept by the server's user manager, or null for no such user.
     */
    static String getPassword(String username)
    {
        try {
            return ((JRunUserManager) NamingService.serverContext.lookup("JRunUserManager")).getPassword(username);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Logs the user in for the session; null when the name or password is wrong.
     */
    static AuthenticatedPrincipal login(WebAppSecurity appSecurity, String username,
                                        String password, HttpSession session)
    {
        try {
            return appSecurity.authenticate(username, password, session);
        } catch (Exception e) {
            if (Trace.websecurity)
                Trace.trace("login of " + username + " failed: " + e);
            return null;
        }
    }

    /**
     * True when the user holds one of the roles, else a 403.
     */
    static boolean authorize(WebAppSecurity appSecurity, AuthenticatedPrincipal user,
                             Collection roles, HttpServletResponse response) throws IOException
    {
        if (appSecurity.isAuthorized(user, roles))
            return true;
        response.sendError(HttpServletResponse.SC_FORBIDDEN);
        return false;
    }

    static String getRealm(WebAppSecurity appSecurity)
    {
        return appSecurity.getWebAppMetaData().getLoginConfig().getRealmName();
    }
}
