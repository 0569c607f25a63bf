package jrun.servlet.security;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collection;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jrun.servlet.ForwardRequest;
import jrun.servlet.JRunResponse;
import jrun.servlet.http.SSL;
import jrun.servlet.metadata.LoginConfigMetaData;

import solberel.util.RB;
import solberel.util.Trace;

/**
 * The StandardSecurityFilter is a servlet filter that denies access
 * to servlet resources that aren't allowed, based on role, authentication
 * type, and transport protocol.
 *
 * @see WebAppSecurityService
 */

public class StandardSecurityFilter implements SecurityFilter 
{
    // FilterConfig object given in init().
    private FilterConfig config;
    
    // URL pattern this filter is handling.
    private String mapping;
    
    // Name of the security resource.
    private String resourceName;

    // Application security.
    private WebAppSecurity appSecurity;

    // SSL configuration, or null if none is available.
    private SSL ssl;
    
    // The authentication type for this filter.
    private String authenticationType;

    // Optional login page for form-based authentication.
    private String loginPage;

    // Optional error page for form-based authentication.
    private String errorPage;

    //-----Constructor
    
    /**
     * Constructs a StandardSecurityFilter.
     *
     * @param urlPattern the URL pattern this filter handles
     * @param resourceName the name of the security resource
     * @param appSecurity the application security object
     */
    
    public StandardSecurityFilter(String urlPattern, 
                                  String resourceName, 
                                  WebAppSecurity appSecurity)
    {
        this.mapping = urlPattern;
        this.resourceName = resourceName;
        this.appSecurity = appSecurity;
        // Relies on processSecurityData having already uppercased the auth method; start() runs it
        // before createSecurityFilters, so the "FORM", "BASIC" and similar comparisons below
        // match. A web application without a login-config has none.
        LoginConfigMetaData loginConfig = appSecurity.getWebAppMetaData().getLoginConfig();
        this.authenticationType = loginConfig == null ? null : loginConfig.getAuthMethod();
        if(Trace.websecurity) 
            Trace.trace("created " + this.toString());
        
        // Get login page and error page from the WebAppSecurity object.
        this.loginPage = appSecurity.getLoginPage();
        // Both pages, when set, already begin with "/" because processSecurityData adds it, so
        // they compare directly with the context-relative URI in isLoginOrErrorPage.
        this.errorPage = appSecurity.getErrorPage();
        this.ssl = appSecurity.getSSL();
    }

    /**
     * Nothing to release.
     */

    public void destroy() {
    }

    /**
     * Save the FilterConfig object. The container calls this method.
     *
     * @param config the FilterConfig object
     */
    
    public void init(FilterConfig config) {
        this.config = config;
    }

    /**
     * This method allows other classes to access the url-pattern.
     *
     * @return String-typed url pattern
     */
    public String getMapping() {
        return mapping;
    }
    
    /**
     * This is called from the container when it's time to authenticate the
     * particular resource. The actual checks and error handling are done
     * in the authenticate() method.
     *
     * @param servletRequest the ServletRequest object for this request
     * @param servletResponse the ServletResponse for this request
     * @param fc the FilterChain object
     */
    
    public void doFilter(ServletRequest servletRequest, 
			 ServletResponse servletResponse,
			 FilterChain fc)
	throws ServletException, java.io.IOException {

	if(Trace.websecurity) {
	    Trace.trace("Running " + toString());
	}

	// On false the chain stops here and neither later filters nor the target resource run.
	boolean shouldService = authenticate(resourceName,servletRequest,servletResponse);
	if(shouldService == true) {
	    fc.doFilter(servletRequest,servletResponse);
	} 

    }
 
    /**
     * Authentication happens here. All authentication checks, whether it's
     * successful or not, always exist in this method.
     *
     * @param resourceName the resource name assigned to this filter
     * @param sRequest the ServletRequest object created for this request
     * @param sResponse the ServletResponse object created for this request
     * @return true if the servlet may continue to be processed, false otherwise
     */

    boolean authenticate(String resourceName, 
			 ServletRequest sRequest,
			 ServletResponse sResponse) throws
			     ServletException,
			     IOException {
	
	// This cannot be initialized statically because the exception
	// wouldn't be caught here.
	ForwardRequest request = null;
	JRunResponse response = null;
	try {
	    // Fails for requests or responses that are not the container's own types.
	    request = (ForwardRequest)sRequest;
	    response = (JRunResponse)sResponse;
	} catch (ClassCastException cce) {
	    // Only error out here if they're expecting httpServlet stuff.
	    if(sRequest instanceof HttpServletRequest &&
	       sResponse instanceof HttpServletResponse) {
		// An HTTP request of an unexpected type is blocked rather than let through unchecked.
		appSecurity.getLogger().logError(cce);
		return false;
	    } else {
		if(Trace.websecurity) {
		    Trace.trace("Not an HttpServlet");
		}
		// Non-HTTP requests pass without any security check.
		return true;
	    }
	}

	// If the current page is a login or error page, then return
	// and come again later.
	if(isLoginOrErrorPage(request) == true) {
	    if(Trace.websecurity)
		Trace.trace("Current page is a login or error page");
	    // Login and error pages must stay reachable without authentication, or form login could
	    // never show them.
	    return true;
	}

	// The name is the unique one addResource returned, which may differ from the name in the
	// descriptor.
	WebResourceCollection resource = appSecurity.getResource(resourceName);

	// Check if the request method matches. If it fails there is
	// no error.
	
	if(methodMatches(resource.getMethods(), request) == false) {
	    if(Trace.websecurity) {
		Trace.trace("Method " + request.getMethod() + " doesn't match");
	    }
	    // A constraint covers only its listed methods; any other method passes with no check.
	    return true;
	}
	
	// Checks if secure transport is required.
	// If requires secure and not secured, redirects to secured url.

	if(transportValid(resource.getTransport(),request,response) == false) {
	    // Client has sent an invalid request (bad protocol).
	    return false;
	}

	// Transport is checked before roles, so an insecure request is redirected or rejected before
	// any login is attempted.
	Collection roles = resource.getRoles();

	// Check if roles are required.
	if(noRoles(roles,response) == true) {
	    if(Trace.websecurity)
		Trace.trace("No roles are specified");
	    return true;
	}

	// At this point we know the resource requires authentication.

	Object o = request.getUserPrincipal();

	if(o != null && o instanceof AuthenticatedPrincipal) {
	    // Check authorization.
	    AuthenticatedPrincipal principal = (AuthenticatedPrincipal)o;
	    if(appSecurity.isAuthorized(principal, roles) == true) {
		return true;
	    } else {
		// An authenticated user lacking the roles gets 403 and is not asked to log in again.
		response.sendError(HttpServletResponse.SC_FORBIDDEN);
		return false;
	    }

	} else {
	    // Request is initial or not yet authenticated.
	    // Go ahead and try to authenticate.

	    // Get the authentication type.
	    boolean shouldService = authenticateByType(authenticationType,
						       appSecurity,
						       request,
						       response,
						       resource);
	    return shouldService;
	}
    }
    
    /**
     * Call the authentication scheme as given by type.
     *
     * @param authenticationType the authentication type
     * @param appSecurity the WebAppSecurity object
     * @param request the servlet request object
     * @param response the servlet response object
     * @param resource the resource collection object for this filter
     * @return true if the servlet can be run, false otherwise
     */
    
    private boolean authenticateByType(String authenticationType,
				       WebAppSecurity appSecurity,
				       ForwardRequest request,
				       JRunResponse response,
				       WebResourceCollection resource) {
	if(Trace.websecurity) {
	    Trace.trace(authenticationType +" authentication");
	}
	//----------Saved request code begin
	HttpSession session = request.getSession();
	Integer state = AuthUtil.getState(session);

	// Clear a previously valid saved state.
	if(state.equals(AuthUtil.AUTH_STATE_VALID)) {
	    // A saved state already marked VALID is cleared so it is not reused for this new attempt.
	    AuthUtil.saveState(session,null);
	}
	
	//----------Saved request code end
        // Call the actual auth methods.
	
	if ("FORM".equals(authenticationType)) {
	    return FormAuthentication.authenticate(appSecurity,
                                                   request,
                                                   response,
                                                   resource);
        } else if ("CLIENT_CERT".equals(authenticationType)) {
            return ClientCertAuthentication.authenticate(appSecurity,
                                                         request,
                                                         response,
							 resource.getRoles());
        } else if ("BASIC".equals(authenticationType)) {
            return BasicAuthentication.authenticate(appSecurity,
                                                    request,
                                                    response,
                                                    resource);
	} else if ("DIGEST".equals(authenticationType)) {
	    return DigestAuthentication.authenticate(appSecurity, 
						     request, 
						     response, 
						     resource.getRoles());
	} else {
	    // Don't throw an exception.
	    try {
		// An unknown auth method gets a 500 with a message. An IOException is logged rather than
		// thrown because this method declares no exceptions.
		response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
				   RB.getString(this,
						"WebAppAuthentication.InvalidType",
						authenticationType));
	    } catch(IOException ioe) {
		appSecurity.getLogger().logError(ioe);
	    }
	}
	// Reached only for an unknown auth method, which always blocks the request.
	return false;
    }

    /**
     * Check if the current request is for a login or error page.
     * Note that this would be the login page or error page for a login.
     * So this check is only done if this is a form login.
     * Otherwise even if this request is for a login or error page,
     * it might be a different resource, and should be treated as any
     * other.
     * No other authentication types will produce a <code>true</code>.
     *
     * @param request the ServletRequest object created for this request
     * @return true if the request is for a login or error page, false otherwise.
     */
 
    protected boolean isLoginOrErrorPage(HttpServletRequest request) {
	
	boolean loginOrErrorPage = false;
	if("FORM".equals(authenticationType)) {
	    String uri = AuthUtil.getRequestURI(request);
	    String webappPath = request.getContextPath();
	    // The context path is stripped so the URI matches pages stored relative to the webapp
	    // root. For example, "/app/login.jsp" under context "/app" becomes "/login.jsp".
	    if(webappPath != null && webappPath.length() > 0 &&
	       uri.startsWith(webappPath)) {
		uri = uri.substring(webappPath.length());
	    }
	    if((loginPage != null && loginPage.equals(uri)) ||
	       (errorPage != null && errorPage.equals(uri))) {
		loginOrErrorPage = true;
	    }
	}
	return loginOrErrorPage;
    }

    /**
     * Check if this current request's method matches the methods collection
     * given. According to the spec, if there are no methods specified,
     * all methods are allowed.
     *
     * @param methods the Collection of methods given in the resource collection
     * @param request the ServletRequest for this request
     * @return true if at least one method matches, false otherwise
     */
    
    protected boolean methodMatches(Collection methods, HttpServletRequest request) {
	String method = request.getMethod();
	boolean methodMatch = false;
	
	// A null collection means every method is allowed. WebResourceCollection turns an empty
	// collection into null, so empty is treated the same way.
	if(methods == null) {
	    // Spec says if no method(s) is specified, any method is allowed.
	    methodMatch = true;
	} else {
	    // We store in upper case so compare in upper case.
	    method = method.toUpperCase();
	    methodMatch = methods.contains(method);
	}
	return methodMatch;
    }
    
    /**
     * Check if the transport is right. If it is the right transport,
     * do nothing and return <code>true</code>. If it's the wrong
     * transport, redirect the client depending on whether SSL
     * is configured.
     *
     * @param transGuarantee NONE, INTEGRAL, or CONFIDENTIAL
     * @param request the ServletRequest for this call
     * @param response the ServletResponse for this call
     * @return true if the transport is valid, false otherwise
     */
    
    protected boolean transportValid(String transGuarantee,
				     ForwardRequest request,
				     JRunResponse response) throws IOException {
	
	boolean transportValid = true;

	// Any guarantee other than null or exactly "NONE" requires a secure request. The comparison is
	// case sensitive.
	if(transGuarantee != null && 
	   !"NONE".equals(transGuarantee) && 
	   !request.isSecure()) {
	    // Not secure.
	    transportValid = false;

	    if(ssl == null) {
		appSecurity.getLogger().logError(RB.getString(this,
							      "StandardSecurityFilter.SSLNotFound"));
		// A secure transport is required but no SSL is configured, so the client gets a 500.
		response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                                   request.getRequestURI());
	    } else {
		
		// If SSL is available.
		int redirectPort = ssl.getPort();
		String protocol = "https";
		String host = request.getServerName();

		StringBuffer file = new StringBuffer(AuthUtil.getRequestURI(request));
		// Append session id if it came in.
		String requestedSessionId = request.getRequestedSessionId();
		// The session id is appended only when it came in the URL, so URL-rewritten sessions
		// survive the switch to https.
		if (requestedSessionId != null && request.isRequestedSessionIdFromURL()) {
		    file.append(";jsessionid=");
		    file.append(requestedSessionId);
		}
		
		String queryString = request.getQueryString();
		if(queryString != null) {
		    file.append('?');
		    file.append(queryString);
		}
		
		URL url = null;
		try {
		    url = new URL(protocol,
                                  host,
                                  redirectPort,
                                  file.toString());
		    
		    if(Trace.websecurity)
			Trace.trace("  Redirecting to " + url.toString());

		    response.sendRedirect(url.toString());
		} catch(MalformedURLException e) {
		    appSecurity.getLogger().logError(RB.getString(this,
								  "StandardSecurityFilter.NoSSLURLCreated"),
							       e);
		    response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                                       request.getRequestURI());
		}  
	    }
	}
	// Always false for an insecure request that needs a secure transport. A redirect or an error
	// has already been sent, so the caller must not continue.
	return transportValid;
    }

    /**
     * Check to see if roles are necessary. If not, then there's no authentication
     * necessary so just allow the servlet to continue.
     *
     * @param roles the Collection of roles
     * @param response the ServletResponse for this request
     * @return true if no roles are required, false otherwise
     */
    
    protected boolean noRoles(Collection roles, HttpServletResponse response) {
	
	boolean noRoles = false;

	// A null or empty role collection means the resource requires no authentication at all.
	if(roles == null || roles.size() == 0) {
	    // If the Collection of role names is not initialized,
	    // no authentication required.
	    noRoles = true;
	}
	return noRoles;
    }
    
    /**
     * A descriptive name of this filter's functionality.
     *
     * @return the name of this filter
     */
    
    public String toString() {
	return "SecurityFilter with mapping " + mapping;
    }
}
