/*
 * Acts only on requests whose URI ends in /j_security_check and passes all others down the chain,
 * which is why its mapping covers every path. Such a request logs in j_username with j_password
 * against its session. A null user forwards to the error page; otherwise the session state becomes
 * valid and the client is redirected to the request AuthUtil saved, or to the context root.
 */
package jrun.servlet.security;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Answers the login form of form-based authentication: a request to j_security_check logs in the
 * user j_username with j_password and goes back to the saved request, or shows the error page.
 */
public class JSecurityCheckFilter implements SecurityFilter
{
    private WebAppSecurity appSecurity;

    public JSecurityCheckFilter(WebAppSecurity appSecurity)
    {
        this.appSecurity = appSecurity;
    }

    public String getMapping()
    {
        return "/*";
    }

    public void init(FilterConfig config)
    {
    }

    public void destroy()
    {
    }

    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain fc)
        throws ServletException, IOException
    {
        HttpServletRequest request = (HttpServletRequest) servletRequest;
        HttpServletResponse response = (HttpServletResponse) servletResponse;
        // Matched on the suffix, so "/app/x/j_security_check" is handled as well.
        if (!AuthUtil.getRequestURI(request).endsWith("/j_security_check")) {
            fc.doFilter(request, response);
            return;
        }
        HttpSession session = request.getSession();
        if (AuthUtil.login(appSecurity, request.getParameter("j_username"),
                           request.getParameter("j_password"), session) == null) {
            request.getRequestDispatcher(appSecurity.getErrorPage()).forward(request, response);
            return;
        }
        String savedRequest = AuthUtil.getSavedRequest(session);
        AuthUtil.setState(session, AuthUtil.AUTH_STATE_VALID);
        // With no saved request and context path "/shop" the redirect goes to "/shop/".
        response.sendRedirect(savedRequest != null ? savedRequest : request.getContextPath() + "/");
    }
}
