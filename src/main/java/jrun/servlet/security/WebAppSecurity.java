/*
 * Declares per-application security hooks: calls that bracket each request, lookup of resource
 * collections by name, the security filters to install, and the SSL configuration.
 */
package jrun.servlet.security;

import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;

import jrun.servlet.http.SSL;

public interface WebAppSecurity extends WebAppSecurityServiceMBean
{
    public void requestBegin(HttpServletRequest request);
    public void requestEnd();

    public WebResourceCollection getResource(String name);

    public Iterator getSecurityFilters();

    public SSL getSSL();
}
