package jrun.servlet.security;

import java.security.Principal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import javax.management.ObjectInstance;
import javax.naming.Context;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

import jrun.j2ee.metadata.SecurityRoleRefMetaData;
import jrun.naming.JRunNamingContext;
import jrun.naming.NamingService;
import jrun.security.JRunClientSecurityContext;
import jrun.security.JRunSecurityManager;
import jrun.security.SimplePrincipal;
import jrun.servlet.FilterObject;
import jrun.servlet.WebApplication;
import jrun.servlet.http.SSL;
import jrun.servlet.http.SSLService;
import jrun.servlet.metadata.AuthConstraintMetaData;
import jrun.servlet.metadata.FilterMetaData;
import jrun.servlet.metadata.FormLoginConfigMetaData;
import jrun.servlet.metadata.LoginConfigMetaData;
import jrun.servlet.metadata.SecurityConstraintMetaData;
import jrun.servlet.metadata.ServletMetaData;
import jrun.servlet.metadata.UserDataConstraintMetaData;
import jrun.servlet.metadata.WebAppMetaData;
import jrun.servlet.metadata.WebResourceCollectionMetaData;

import solberel.kernel.ConfigurableServicePartition;
import solberel.util.RB;
import solberel.util.Trace;

/**
 * The servlet's view of security. It contains the security filters,
 * as well as the rest of the security metadata. That is, it maps
 * the JRun security metadata classes to the servlet security metadata
 * classes and contains runtime handles for dealing with authentication.
 */

public class WebAppSecurityService extends ConfigurableServicePartition 
    implements WebAppSecurity, HttpSessionListener
{
    private String authenticationType;
    private String authenticationRealm;
    private String authenticationLoginPage;
    private String authenticationErrorPage;

    //---------------------------------------------------------------------------

    private static final ThreadLocal securityChecked = new ThreadLocal();

    private static final Object dummyObj = new Object();

    private static final String DEFAULT_REALM_NAME = "default";

    // The metadata.
    private WebAppMetaData webAppData;

    // Web application config resources, etc.
    private ServletContext servletContext;

    // The owning web application.
    private WebApplication webApp;

    // The list of security filters.
    private Collection securityFilters; //FilterObject objects

    // The list of resources.
    private Map resources = new HashMap();

    // A list of Map of role refs.
    private Map servletRoleRefs = new HashMap();

    // Handle to the security manager.
    private JRunSecurityManager secManager;

    // Reference to default SSL object.
    private SSL ssl;

    // Used to map HttpSessions to Contexts.
    private ServletUsers servletUsers;

    // JSecurityCheckFilter if form authentication is used.
    private FilterObject jCheckFilter;

    /**
     * The order matters. processSecurityData must run before createSecurityFilters, because
     * filters read the uppercased auth method and the normalized pages. findSSL must also run
     * first, because each filter's constructor captures getSSL().
     */
    public void start()
	throws Exception
    {
        Object parent = getParentService();
        if (parent != null && parent instanceof WebApplication)
            webApp = (WebApplication) parent;
        else
	    throw new Exception(RB.getString(this,
                                             "WebAppSecurityService.NoWebApplication"));

	webAppData = webApp.getWebAppMetaData();
	servletContext = webApp.getServletContext();
	// Registered as a session listener so that sessionDestroyed removes the session's user.
	webApp.addListener(this);

        ObjectInstance usersService =
            findObjectInstance("ServletUsersService", true);
        servletUsers = (ServletUsers)
            invokeMethod(usersService.getObjectName(), "getServletUsers", null, null);

        findSecurityManager();
        findSSL();
	processSecurityData();
	createSecurityFilters();

        super.start();
    }

    public WebAppMetaData getWebAppMetaData()
    {
        return webAppData;
    }

    public WebAppSecurity getWebAppSecurity()
    {
        return this;
    }

    // Since a request may not yet be authenticated,
    // check whether the request has a valid session id
    // to retrieve the current context id.

    public void requestBegin(HttpServletRequest request)
    {
        // getSession(false) avoids creating a session for a request that has none.
        HttpSession session = request.getSession(false);
        if (session != null)
        {
            Principal user = servletUsers.getUser(session.getId(), webApp);
            if (user != null)
            {
                Object contextId =
                    ((AuthenticatedPrincipal)user).getContextId();
                // requestEnd clears this again, so the two calls must bracket each request.
                JRunClientSecurityContext.setSecurityID(contextId);
            }
        }
    }

    public void requestEnd()
    {
        // Only clear the security context if it has been set.
        if (JRunClientSecurityContext.getSecurityID() != null)
        {
            JRunClientSecurityContext.setSecurityID(null);
        }
    }

    public boolean isPrincipalInRole(Principal user, String role)
    {
        // A one-element set with load factor 1 is enough to hold the single role.
        HashSet hs = new HashSet(1, 1f);
        hs.add(role);
        return secManager.isPrincipalInRole(user, hs, null);
    }

    public void logoff(HttpSession session, Object contextId)
    {
        // Remove User session entry on log out
        String sessionId = session.getId();
        // The user entry, saved state and security id are all cleared before the security context
        // is closed.
        servletUsers.removeUser(sessionId);
	// Remove any saved state if exists.
	AuthUtil.saveState(session,null);
	JRunClientSecurityContext.setSecurityID(null);
	secManager.closeSecurityContext(contextId);
    }

    public AuthenticatedPrincipal authenticate(String username,
                                               String password,
                                               HttpSession session)
                                               throws Exception
    {
        if (Trace.websecurity)
            Trace.trace("attempting to authenticate " + username);

        SimplePrincipal unauthUser = new SimplePrincipal(username);
        // If this throws, the exception propagates and no user is registered and no context is
        // set.
        Object contextId =
            secManager.authenticateSecurityContext(unauthUser, password);

        AuthenticatedPrincipal user =
            new AuthenticatedPrincipal(username, contextId, session, this);

        servletUsers.addUser(user, session.getId(), webApp);

        setRuntimeContext(user);

        return user;
    }

    public boolean isAuthorized(Principal user, Collection roleNames)
    {
        return secManager.isPrincipalInRole(user, roleNames, null);
    }

    public void setRuntimeContext(AuthenticatedPrincipal user)
    {
        if (user != null)
        {
            Object contextId = user.getContextId();
            JRunClientSecurityContext.setSecurityID(contextId);
        }
    }

    public Iterator getSecurityFilters()
    {
        // The JSecurityCheckFilter, which exists only for FORM login, is always returned first,
        // ahead of the sorted filters.
        if (jCheckFilter != null)
            return new OnePlusIterator(jCheckFilter, securityFilters.iterator());
        return securityFilters.iterator();
    }

    /**
     * Adds a new resource to the resource map.
     *
     * @param resourceName the resource name
     * @param roles the Collection of role names
     * @param methods the Collection of HTTP methods
     * @param transport the transport guarantee
     * @return a new WebResourceCollection
     */

    protected WebResourceCollection addResource(String resourceName, 
						Collection roles, 
						Collection methods,
						String transport)
    {
        // If the resource name is already in use, make it unique by
        // doubling it until no resource has that name.

        while (resources.containsKey(resourceName))
	{
	    // For example, "res" becomes "resres" and then "resresresres". Callers must use the
	    // returned resource's name, not the one they passed in.
	    resourceName = resourceName + resourceName;
        }

        WebResourceCollection resource = new WebResourceCollection(resourceName, 
                                                                   roles,
							           methods, 
							           transport);
        resources.put(resourceName, resource);
	
	return resource;
    }

    /** 
     * Returns the resource with the given name. If it doesn't exist,
     * returns null.
     *
     * @param resourceName the String-type resource name
     * @return a WebResourceCollection object
     */

    public WebResourceCollection getResource(String resourceName)
    {
        // Returns null for a name never added.
        return (WebResourceCollection) resources.get(resourceName);
    } 

    // Preprocessed login and error page.
    public String getLoginPage() {
	return authenticationLoginPage;
    }
    
    public String getErrorPage() {
	return authenticationErrorPage;
    }

    /**
     * Returns the Map of servlet names to their role refs.
     * Each role ref Map is role-name -> role-link.
     *
     * @return the Map of Maps of security role refs
     */

    public Map getServletRoleRefs()
    {
	return servletRoleRefs;
    }

    /**
     * Pre-process security-related data from the parsed metadata objects.
     */

    protected void processSecurityData()
    {
	// Role refs map.

	Iterator servletIter = webAppData.getServlets();
	
	if(servletIter != null) {
	    // For each servlet, do the following:
	    
	    // Add the names of the role refs used in that servlet.
	    
	    while(servletIter.hasNext()) {
		ServletMetaData servletData = (ServletMetaData)servletIter.next();
		
		// Create the map and add it to the role refs list.
		Iterator roleRefsIter = servletData.getSecurityRoleRefs();
		if(roleRefsIter != null) {
		    Map roleRefMap = new HashMap();
		    
		    while(roleRefsIter.hasNext()) {
			SecurityRoleRefMetaData roleRefData = (SecurityRoleRefMetaData)roleRefsIter.next();
			
			// If a role name repeats, the last role-link wins.
			roleRefMap.put(roleRefData.getRoleName(), roleRefData.getRoleLink());
		    }
		    // Servlets without role refs get no entry in the map.
		    servletRoleRefs.put(servletData.getServletName(), roleRefMap);
		}
	    }
	}
	
	LoginConfigMetaData loginData = webAppData.getLoginConfig();

	if(loginData != null) {
            // Auth type.
            authenticationType = loginData.getAuthMethod();

            // Uppercase for checks later. Note this is not in compliance
            // with the DTD, because it should be CASE INSENSITIVE.
            if(authenticationType != null) {
                // The value is written back into the metadata because StandardSecurityFilter reads
                // the auth method from there, not from this field.
                authenticationType = authenticationType.toUpperCase().replace('-', '_');
                loginData.setAuthMethod(authenticationType);
            }

            // Realm name.
            authenticationRealm = loginData.getRealmName();
            if(authenticationRealm == null) {
                // A missing realm name defaults to "default" and is stored back into the metadata.
                authenticationRealm = DEFAULT_REALM_NAME;
                loginData.setRealmName(authenticationRealm);
            }

	    FormLoginConfigMetaData formLoginData = loginData.getFormLoginConfig();
	    
	    if(formLoginData != null) {
		authenticationLoginPage = formLoginData.getFormLoginPage();
		authenticationErrorPage = formLoginData.getFormErrorPage();
	    }

	    // Make sure the error and login page are relative to webapp root.
	    if(authenticationLoginPage != null && 
	       !authenticationLoginPage.startsWith("/")) {
		// For example, "login.jsp" becomes "/login.jsp", matching the context-stripped URI
		// compared in isLoginOrErrorPage.
		authenticationLoginPage = "/" + authenticationLoginPage;
	    }
	    if(authenticationErrorPage != null && 
	       !authenticationErrorPage.startsWith("/")) {
		authenticationErrorPage = "/" + authenticationErrorPage;
	    }	    
	}
    }

    //---------------------------------------------------------------------------
    //
    // Gets a handle to the security manager.
    //
    
    private void findSecurityManager()
        throws SecurityInitException
    {
        try {
            Context ctx = NamingService.serverContext;
            
            if (Trace.jndi)
                Trace.trace(JRunNamingContext.treeToString(ctx));

            secManager = (JRunSecurityManager)ctx.
                lookup("JRunSecurityManager");
        } catch(Exception e) {
            getLogger().logError(RB.getString(this,
                                              "WebAppSecurityService.NoSecurityManager"),
                                 e);
            // Any lookup failure makes start() fail.
            throw new SecurityInitException(e.toString());
        }
    }
    
    //---------------------------------------------------------------------------
    //
    // Gets a handle to the SSL service, if one is configured.
    //
    
    private void findSSL()
    {
        // A missing SSL service is not an error; ssl stays null and the failure is only logged at
        // debug level.
        try {
            ObjectInstance sslService = findObjectInstance("SSLService", true);
            ssl = (SSLService) invokeMethod(sslService.getObjectName(), "getSSL", null, null);
        } catch (Exception e) {
            if (getLogger().isDebugEnabled())
                {
                    getLogger().logDebug(e.toString());
                }
        }
    } 

    public SSL getSSL()
    {
        return ssl;
    }
    
    //---------------------------------------------------------------------------
    //
    // Creates security filters. There are as many security filters as url-pattern
    // elements.
    //
    
    protected void createSecurityFilters()
	throws SecurityInitException
    {
	// The TreeSet keeps filters in comparator order and keeps only one of any filters that compare
	// equal.
	securityFilters = new TreeSet(new FilterObjectComparator());

	try {

            if("FORM".equals(authenticationType)) {
                // Create the JSecurityCheckFilter; it is returned as the first
                // element in the list of security filters.
                JSecurityCheckFilter sf = new JSecurityCheckFilter(this);
                String name = "Security Filter named " + sf.toString();
	
                FilterMetaData filterData = new FilterMetaData();
                filterData.setFilterName(name);
                filterData.setInitParams(new ArrayList());
	
                jCheckFilter = new FilterObject(servletContext, sf, filterData);
                jCheckFilter.init();
	    }

	    Iterator secCons = webAppData.getSecurityConstraints();
	    
	    while(secCons.hasNext()) {
		SecurityConstraintMetaData secData = (SecurityConstraintMetaData)secCons.next();

		// Create the resource collections and get the transport here.
		UserDataConstraintMetaData userConsData = secData.getUserDataConstraint();
		String transport = null;
		if(userConsData != null) {
		    transport = userConsData.getTransportGuarantee();
		}

		// One role set is shared by every resource collection in this constraint.
		Collection roles = getRoleNames(secData);

		Iterator webResources = secData.getWebResourceCollections();

		// For each resource.
		while(webResources.hasNext()) {
		    WebResourceCollectionMetaData webResData = (WebResourceCollectionMetaData)webResources.next();

		    Collection methods = getHttpMethods(webResData);

		    WebResourceCollection resource = addResource(webResData.getWebResourceName(),
							         roles, 
							         methods, 
							         transport);
		    String resourceName = resource.getResourceName();
		    
		    List urlPatternsList = webResData.getUrlPatterns();

		    if (urlPatternsList.size() == 0) {
			// Default is the top-most context URL.
			urlPatternsList.add("/*");
		    }
		    Iterator urlPatterns = urlPatternsList.iterator();

		    // For each url pattern.
		    while(urlPatterns.hasNext()) {
			
			String urlPattern = (String)urlPatterns.next();
			
			FilterMetaData filterData = new FilterMetaData();
			String name = "Security Filter named " + resourceName + " for " + urlPattern;
			filterData.setFilterName(name);
			filterData.setInitParams(new ArrayList());
			
			// One filter is created per URL pattern, and all of them share the resource name.
			StandardSecurityFilter sf = new StandardSecurityFilter(urlPattern,
                                                                               resourceName,
                                                                               this);
			FilterObject filter = new FilterObject(servletContext, sf, filterData);
			filter.init();
			securityFilters.add(filter);
		    }
		}
	    }
	} catch(Exception e) {
	    getLogger().logError(RB.getString(this,
                                              "WebAppSecurityService.FilterError"),
                                 e);
	    // fillInStackTrace resets the rethrown exception's stack trace to this point.
	    if(e instanceof SecurityInitException)
		throw (SecurityInitException)e.fillInStackTrace();
	    else 
		throw new SecurityInitException(e.toString());
	} 
    }
    
    /**
     * Construct a Collection of the HTTP methods this resource
     * applies to. All methods are in upper case.
     *
     * @param webResData A WebResourceCollectionMetaData object
     * @return the Collection of methods, or null if none defined.
     */

    private Collection getHttpMethods(WebResourceCollectionMetaData webResData)
    {
	HashSet methods = null;

        Iterator methIter = webResData.getHttpMethods();
        if(methIter != null) {
	    methods = new HashSet(5);
	    while(methIter.hasNext()) {
		// Methods are uppercased to match the uppercase comparison in methodMatches.
		String method = ((String)methIter.next()).toUpperCase();
		methods.add(method);
	    }
	    return methods;
        }
	// Null only when there is no method iterator. An empty set is possible and is later turned
	// into null by WebResourceCollection.
	return methods;
    }
	
    /**
     * Get the role names from the auth constraint of a security constraint.
     * This method constructs a Collection of role names (Object).
     *
     * @param secConsData A SecurityConstraintMetaData object
     * @return the Collection of roles, or null if none defined.
     */

    private Collection getRoleNames(SecurityConstraintMetaData secConsData)
    {
	HashSet roles = null;

        AuthConstraintMetaData authConsData = secConsData.getAuthConstraint();
	if(authConsData != null) {
	    Iterator rolesIter = authConsData.getRoleNames();

	    if (rolesIter != null) {
		roles = new HashSet();

		while(rolesIter.hasNext()) {
		    Object role = rolesIter.next();
		    roles.add(role);
	        }
		return roles;
	    }
	}

	// Null when there is no auth constraint or no role names; either way noRoles lets the request
	// through.
	return roles;
    }

    public void sessionCreated(HttpSessionEvent event) {}

    public void sessionDestroyed(HttpSessionEvent event)
    {
        HttpSession session = event.getSession();
        String id = session.getId();

        ServletUsers users = webApp.getServletEngine().getServletUsers();
        users.removeUser(id, webApp);
    }

    class OnePlusIterator implements Iterator
    {
        private Object first;
        private Iterator iterator;
        private boolean calledFirst = false;
        public OnePlusIterator(Object first, Iterator iterator)
        {
            this.first = first;
            this.iterator = iterator;
        }
        public boolean hasNext()
        {
            // Stays true until the first element has been returned, even if the wrapped iterator
            // is empty.
            return !calledFirst || iterator.hasNext();
        }
        public Object next()
        {
            if (!calledFirst)
            {
                calledFirst = true;
                return first;
            }
            else
                return iterator.next();
        }
        public void remove()
                throws UnsupportedOperationException
        {
            throw new UnsupportedOperationException();
        }
    }
}
