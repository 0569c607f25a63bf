/*
 * Wraps a request during a forward so that the target sees the forward's context path, URI,
 * servlet path, path info and query string, while other calls go to the wrapped request.
 * Parameters parsed from the forward's query string are held in params and are consulted before,
 * or merged with, the wrapped request's parameters. Instances are built only through create, which
 * may reuse one cached on a RequestWrapper; create then runs setRequest and init, so the
 * per-forward state is rebound before use. Session lookups go through the web application's
 * session service when one exists, and the requested id and the found session are cached in
 * fields. User, role and auth-type answers come from the principal bound to that session.
 */
package jrun.servlet;

import java.io.UnsupportedEncodingException;
import java.security.Principal;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.servlet.RequestDispatcher;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jrun.servlet.security.AuthenticatedPrincipal;
import jrun.servlet.session.JRunSession;
import jrun.servlet.session.Session;

import solberel.util.MultiKeyContainer;

public final class ForwardRequest extends RequestWrapper {

    private String context;
    private String uri;
    private String path;
    private String info;
    private String query;
    /**
     * Parameters from the forward's query string; null means every parameter call is answered by
     * the wrapped request alone.
     */
    private MultiKeyContainer params;
    private WebApplication webapp;
    private boolean sessionIdFromCookie;
    private boolean sessionIdFromURL;
    /**
     * Session id cached by getRequestedSessionId and getSession; init clears it so a reused
     * instance looks it up again.
     */
    private String sessionID;
    private JRunSession jrunSession;
    private String servletName;
    /**
     * The request exactly as passed in, possibly another ForwardRequest, so parameter and session
     * calls see an earlier forward's values even when the superclass delegates further down.
     */
    private HttpServletRequest wrappedRequest;
    private HttpServletResponse httpResponse;


    /**
     * Callers go through create, which runs init straight after construction.
     */
    private ForwardRequest(HttpServletRequest request) {
        super(request);
    }

    /**
     * When the incoming request is itself a ForwardRequest, the superclass is pointed at what its
     * getHttpRequest returns, while wrappedRequest keeps the forward wrapper for parameter and
     * session merging.
     */
    protected void setRequest(HttpServletRequest request) {
        super.setRequest(request);
        wrappedRequest = request;
        if (request instanceof ForwardRequest) {
            super.setRequest(((ForwardRequest) request).getHttpRequest());
        }
    }

    /**
     * Clears the session id, its source flags, the cached session and the servlet name, because a
     * reused instance may still carry them from an earlier forward.
     */
    private void init(WebApplication webapp, String uri, String context, String path, String info, String query,
            MultiKeyContainer params, HttpServletResponse httpResponse) {
        this.uri = uri;
        this.context = context;
        this.path = path;
        this.info = info;
        this.params = params;
        this.webapp = webapp;
        this.query = query;
        this.httpResponse = httpResponse;
        sessionIdFromCookie = false;
        sessionIdFromURL = false;
        sessionID = null;
        servletName = null;
        jrunSession = null;
    }

    // reuses the forward request cached on a wrapper, if there is one
    static ForwardRequest create(HttpServletRequest httpRequest, HttpServletResponse httpResponse, WebApplication webapp,
            String uri, String context, String path, String info, String query, MultiKeyContainer params) {
        // A wrapper holds one cached ForwardRequest, and each call rebinds that same object to the
        // new request and forward values, so an earlier result changes after a later forward from
        // the same wrapper.
        if (httpRequest instanceof RequestWrapper) {
            RequestWrapper wrapper = (RequestWrapper) httpRequest;
            ForwardRequest fr = wrapper.getForwardRequest();
            if (fr == null) {
                fr = new ForwardRequest(httpRequest);
                wrapper.setForwardRequest(fr);
            }
            fr.setRequest(httpRequest);
            fr.init(webapp, uri, context, path, info, query, params, httpResponse);
            return fr;
        } else {
            // A request that is not a RequestWrapper gets a new instance on every call.
            ForwardRequest fr = new ForwardRequest(httpRequest);
            fr.init(webapp, uri, context, path, info, query, params, httpResponse);
            return fr;
        }
    }

    final WebApplication getWebapp() {
        return webapp;
    }

    void setServletPath(String path) {
        this.path = path;
    }

    void setPathInfo(String info) {
        this.info = info;
    }

    public String getContextPath() {
        return context;
    }

    public String getRequestURI() {
        return uri;
    }

    public String getServletPath() {
        return path;
    }

    public String getPathInfo() {
        return info;
    }

    public String getQueryString() {
        return query;
    }

    public String getParameter(String name) {
        // use query string parameter if available
        String v = params != null ? (String) params.get(name) : null;

        // A name missing from the forward query falls back to the wrapped request, so for
        // single-value lookups forward values shadow the original ones.
        if (v == null) {
            v = wrappedRequest.getParameter(name);
        }
        return v;
    }

    public StringBuffer getRequestURL() {
        StringBuffer url = new StringBuffer();
        String scheme = getScheme();
        int port = getServerPort();
        if (port < 0) {
            port = 80;
        }
        url.append(scheme);
        url.append("://");
        url.append(getServerName());
        if ((scheme.equals("http") && (port != 80)) || (scheme.equals("https") && (port != 443))) {
            url.append(':');
            url.append(port);
        }
        url.append(getRequestURI());
        return url;
    }

    /**
     * Built anew on each call from getParameterNames and getParameterValues, so each array lists
     * forward values before wrapped ones; names whose values are null are left out.
     */
    public Map getParameterMap() {
        Map map = new HashMap();
        Enumeration parameterNames = getParameterNames();
        while (parameterNames.hasMoreElements()) {
            String key = (String) parameterNames.nextElement();
            String[] value = getParameterValues(key);
            if (value != null) {
                map.put(key, value);
            }
        }
        return map;
    }

    /**
     * Re-parses the forward query string with the new encoding before passing it on; params is
     * cleared first so the values are not added twice.
     */
    public void setCharacterEncoding(String enc) throws UnsupportedEncodingException {
        if (params != null) {
            params.clear();
            params.addQueryString(query, enc);
        }
        super.setCharacterEncoding(enc);
    }

    public Enumeration getParameterNames() {
        Enumeration parent = wrappedRequest.getParameterNames();

        // Empty or absent params return the wrapped enumeration unchanged, which may be null.
        if (params == null || params.size() == 0) {
            return parent;
        } else {
            // Wrapped names already present in params are skipped, so the combined enumeration
            // lists forward names first, then the remaining wrapped names.
            if (parent != null && parent.hasMoreElements()) {
                Vector v = new Vector();
                while (parent.hasMoreElements()) {
                    String p = (String) parent.nextElement();
                    if (!params.containsKey(p)) {
                        v.addElement(p);
                    }
                }

                return new SequenceEnumeration(params.keys(), v.elements());
            } else {
                return (params.keys());
            }
        }
    }

    /**
     * Forward values come first, then the wrapped ones, e.g. forward a=1 over original a=2 gives
     * {"1", "2"}; when one side is null or empty the other side's array is returned as it is.
     */
    public String[] getParameterValues(String name) {
        String[] forwardValues = params != null ? params.getAll(name) : null;

        if (forwardValues == null || (forwardValues.length == 0)) {
            return wrappedRequest.getParameterValues(name);
        }

        String[] wrappedValues = wrappedRequest.getParameterValues(name);
        if (wrappedValues == null || (wrappedValues.length == 0)) {
            return forwardValues;
        }

        String[] values = new String[forwardValues.length + wrappedValues.length];
        int j;
        for (j = 0; j < forwardValues.length; j++) {
            values[j] = forwardValues[j];
        }

        for (int i = 0; i < wrappedValues.length; i++, j++) {
            values[j] = wrappedValues[i];
        }

        return values;
    }

    /**
     * A path starting with '/' is used as is; otherwise it is resolved against the directory of
     * the current servlet path, and during an include the include servlet path attribute is used
     * instead of path. E.g. /shop/cart with "item" gives /shop/item; a servlet path without '/'
     * gives lastIndexOf -1, so the relative path is used unchanged.
     */
    public RequestDispatcher getRequestDispatcher(String relativePath) {
        String appPath = null;
        if (relativePath.indexOf('/') == 0) {
            appPath = relativePath;
        } else {
            String servletPath = (String) getAttribute("javax.servlet.include.servlet_path");
            if (servletPath == null) {
                servletPath = path;
            }
            int baseIndex = servletPath.lastIndexOf('/');
            appPath = servletPath.substring(0, baseIndex + 1).concat(relativePath);
        }

        return webapp.getRequestDispatcher(appPath);
    }

    public HttpSession getSession() {
        return getSession(true);
    }

    public HttpSession getSession(boolean create) {
        // A cached session that is no longer valid is dropped, so a fresh lookup runs.
        if (jrunSession != null && (jrunSession.isSessionValid() == false)) {
            jrunSession = null;
        }

        // session not created yet by a get before
        if (jrunSession == null) {
            // get session manager and a session object
            Session manager = webapp.getSessionService();
            if (manager == null) {
                // Without a session service the wrapped request answers and nothing is cached
                // here.
                return wrappedRequest.getSession(create);
            }

            // check if the sessionID is valid
            if (isRequestedSessionIdValid()) {
                sessionID = getRequestedSessionId();
            }

            if (sessionID != null) {
                jrunSession = (JRunSession) manager.findSession(sessionID);
            }

            // With create set, the manager's session id replaces sessionID.
            if (create && jrunSession == null) {
                jrunSession = (JRunSession) manager.createSession(sessionID);
                sessionID = jrunSession.getId();

                // The session cookie is added to the response only for a new session, and only if
                // the manager returns one.
                if (jrunSession.isNew()) {
                    // Make sure the cookies get written out for the first request.
                    Cookie c = manager.getCookie(sessionID);
                    if (c != null) {
                        httpResponse.addCookie(c);
                    }
                }
            }
        }
        // Null when create is false and no session was found.
        return jrunSession;
    }

    /**
     * Computed once per forward and then cached. The session service's URL id wins over its cookie
     * id, and both flags record what the service found; if the service yields no id, the wrapped
     * request's id and flags are used.
     */
    public String getRequestedSessionId() {
        if (sessionID == null) {
            Session manager = webapp.getSessionService();
            if (manager != null) {
                String urlId = manager.getUrlSessionID(this);
                String cookieId = manager.getCookieSessionID(this);
                sessionIdFromURL = urlId != null;
                sessionIdFromCookie = cookieId != null;

                // look to see if a session id existed in the url first
                sessionID = urlId == null ? cookieId : urlId;
            }
            if (sessionID == null) {
                sessionID = wrappedRequest.getRequestedSessionId();
                if (sessionID != null) {
                    sessionIdFromURL = wrappedRequest.isRequestedSessionIdFromURL();
                    sessionIdFromCookie = wrappedRequest.isRequestedSessionIdFromCookie();
                }
            }
        }
        return sessionID;
    }

    public boolean isRequestedSessionIdFromCookie() {
        return sessionIdFromCookie;
    }

    public boolean isRequestedSessionIdFromUrl() {
        // set for backward compatibility
        return this.sessionIdFromURL;
    }

    public boolean isRequestedSessionIdFromURL() {
        return sessionIdFromURL;
    }

    /**
     * Valid only while the session service still finds a session for the id fetched by
     * getRequestedSessionId; without a session service the wrapped request answers.
     */
    public boolean isRequestedSessionIdValid() {
        if (getRequestedSessionId() == null) {
            return false;
        }

        // get session manager and a session object
        Session manager = webapp.getSessionService();
        if (manager == null) {
            return wrappedRequest.isRequestedSessionIdValid();
        }
        if (manager.findSession(sessionID) != null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * The principal's name is used first; a null principal or a null name falls back to the
     * wrapped request.
     */
    public String getRemoteUser() {
        // return the user name from the user principal
        String user = null;
        Principal p = getUserPrincipal();
        if (p != null) {
            user = p.getName();
        }

        if (user != null) {
            return (user);
        } else {
            // call the original request
            return wrappedRequest.getRemoteUser();
        }
    }

    public String getAuthType() {
        // ask user principal for auth type used, otherwise ask original request
        String authType = null;
        Principal user = getUserPrincipal();
        // Only an AuthenticatedPrincipal supplies an auth type here.
        if (user instanceof AuthenticatedPrincipal) {
            authType = ((AuthenticatedPrincipal) user).getAuthType();
        }
        if (authType != null) {
            return (authType);
        } else {
            return wrappedRequest.getAuthType();
        }
    }

    /**
     * Calls getSession(true), so asking for the user creates a session when none exists, and
     * getRemoteUser, getAuthType and isUserInRole do the same through it. If no user is bound to
     * this forward's session, the wrapped request's existing session is tried; if that call throws
     * UnsupportedOperationException, session keeps its earlier value.
     */
    public Principal getUserPrincipal() {
        // ask the session if there is one, otherwise ask original request
        Principal user = null;
        HttpSession session = getSession(true);
        if (session != null) {
            user = webapp.getServletEngine().getServletUsers().getUser(session.getId(), webapp);
        }
        if (user == null) {
            try {
                session = wrappedRequest.getSession(false);
            } catch (UnsupportedOperationException ex) {
            }
            if (session != null) {
                user = webapp.getServletEngine().getServletUsers().getUser(session.getId(), webapp);
            }
        }
        return (user);
    }

    public boolean isUserInRole(String role) {
        // ask user principal for role
        boolean inRole = false;
        // The cast expects an AuthenticatedPrincipal; the role is checked against the name given
        // to setServletName, which init resets to null.
        AuthenticatedPrincipal p = (AuthenticatedPrincipal) getUserPrincipal();
        if (p != null) {
            inRole = p.isUserInRole(role, getServletName());
        }
        return inRole;
    }

    public void setServletName(String name) {
        servletName = name;
    }

    public String getServletName() {
        return servletName;
    }

    public String getRealPath(String path) {
        return webapp.getServletContext().getRealPath(path);
    }

    /**
     * Maps the forwarded path info through the servlet context; null path info gives null.
     */
    public final String getPathTranslated() {
        String path = getPathInfo();
        if (path != null) {
            path = getRealPath(path);
        }
        return path;
    }
}
