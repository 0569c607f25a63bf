package jrun.servlet.security;

import solberel.kernel.ServiceAdapter;

/**
 * Keeps the users logged in to the server's web applications.
 */
public class ServletUsersService extends ServiceAdapter implements ServletUsersServiceMBean
{
    private ServletUsers servletUsers = new ServletUsers();

    public ServletUsers getServletUsers()
    {
        return servletUsers;
    }
}
