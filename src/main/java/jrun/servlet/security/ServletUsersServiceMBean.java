/*
 * Management view that hands out the service's shared ServletUsers.
 */
package jrun.servlet.security;

import solberel.kernel.ServiceMBean;

public interface ServletUsersServiceMBean extends ServiceMBean
{
    public ServletUsers getServletUsers();
}
