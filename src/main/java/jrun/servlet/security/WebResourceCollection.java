package jrun.servlet.security;

import java.util.Collection;

/**
 * A class representing a resource for security. The resource container
 * defines a filter mapped to this resource, based on the url pattern.
 * The usual checks are now done (or able to be done) at the container
 * level with just the components described in this object.
 */

public class WebResourceCollection
{
    // Arbitrary name for the resource.
    private String resourceName;

    // Available roles
    private Collection roles; // STRING

    // Allowed methods. Default is all methods.
    private Collection methods;

    // Guaranteed transport.
    private String transport;

    public WebResourceCollection(String resourceName, 
				 Collection roles, 
				 Collection methods, 
				 String transport)
    {
	this.resourceName = resourceName;
	// Null or empty roles mean no authentication is required for this resource.
	this.roles = roles;
	// An empty method set is stored as null, so methodMatches lets every method through, just as
	// it does when no methods are listed.
	if(methods != null && methods.size() == 0)
	    methods = null;
	this.methods = methods;
	this.transport = transport;
    }
    
    public String getResourceName() 
    {
	return resourceName;
    }

    public Collection getRoles()
    {
	return roles;
    }

    public Collection getMethods()
    {
	return methods;
    }

    public String getTransport()
    {
	return transport;
    }
}
