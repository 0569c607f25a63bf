/*
 * Holds the state of one run of a page: its servlet, request, response, optional session, error
 * page, page-scope attributes and its JspWriter. initialize must come before use and release after
 * the run. release drops every reference and the writer, so the same object can be initialized for
 * the next request. Attribute calls dispatch on scope to the local table, the request, the session
 * or the servlet context. forward, include and handlePageException go through the request's
 * dispatcher using the page's writer.
 */
package jrun.jsp.runtime;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.el.ExpressionEvaluator;
import javax.servlet.jsp.el.VariableResolver;

/**
 * The page context of one run of a page. Pages keep released contexts in their pool and initialize
 * them again.
 */
public class JRunPageContext extends PageContext
{
    /**
     * Protected and kept by initialize when already set, so a writer placed here before initialize
     * is used instead of a new JRunJspWriter.
     */
    protected JspWriter       jspWriter;
    private Servlet           servlet;
    private ServletRequest    request;
    private ServletResponse   response;
    private HttpSession       session;
    private String            errorPageURL;
    /**
     * Page scope; emptied by release so nothing carries over to the next run of a pooled context.
     */
    private Hashtable         attributes = new Hashtable();

    public void initialize(Servlet s, ServletRequest request,
                           ServletResponse response, String errorPageURL,
                           boolean needsSession, int bufferSize,
                           boolean autoFlush) throws IOException
    {
        this.servlet = s;
        this.request = request;
        this.response = response;
        this.errorPageURL = errorPageURL;
        // Without needsSession the field stays null, as new contexts and release leave it, and
        // session-scope calls then throw IllegalStateException.
        if (needsSession) {
            session = ((HttpServletRequest) request).getSession(true);
        }
        if (jspWriter == null) {
            jspWriter = new JRunJspWriter(response, bufferSize, autoFlush);
        }
    }

    /**
     * Writes out what the page's own writer still buffers (a JST tag's writes into its caller's)
     * and forgets the run.
     */
    public void release()
    {
        try {
            // Only flushBuffer, so the text reaches the response writer without flushing that
            // writer; a writer of another type is not written out here.
            if (jspWriter instanceof JRunJspWriter) {
                ((JRunJspWriter) jspWriter).flushBuffer();
            }
        }
        catch (IOException e) {
            // the client has gone
        }
        resetWriter();
        servlet = null;
        request = null;
        response = null;
        session = null;
        errorPageURL = null;
        attributes.clear();
    }

    /**
     * Drops the writer, so that the next initialize gives the page a new one.
     */
    protected void resetWriter()
    {
        jspWriter = null;
    }

    public JspWriter getOut()
    {
        return jspWriter;
    }

    public void setAttribute(String name, Object value)
    {
        // Goes to page scope only, as does the one-argument getAttribute.
        setAttribute(name, value, PAGE_SCOPE);
    }

    public void setAttribute(String name, Object value, int scope)
    {
        // Setting null is the way to delete: the name is removed from that scope.
        if (value == null) {
            removeAttribute(name, scope);
        }
        else if (scope == PAGE_SCOPE) {
            attributes.put(name, value);
        }
        else if (scope == REQUEST_SCOPE) {
            request.setAttribute(name, value);
        }
        else if (scope == SESSION_SCOPE) {
            getScopeSession().setAttribute(name, value);
        }
        else {
            // Any scope number besides page, request and session lands in application scope.
            getServletContext().setAttribute(name, value);
        }
    }

    public Object getAttribute(String name)
    {
        return attributes.get(name);
    }

    public Object getAttribute(String name, int scope)
    {
        if (scope == PAGE_SCOPE) {
            return attributes.get(name);
        }
        if (scope == REQUEST_SCOPE) {
            return request.getAttribute(name);
        }
        if (scope == SESSION_SCOPE) {
            return getScopeSession().getAttribute(name);
        }
        return getServletContext().getAttribute(name);
    }

    public Object findAttribute(String name)
    {
        int scope = getAttributesScope(name);
        return scope == 0 ? null : getAttribute(name, scope);
    }

    public void removeAttribute(String name)
    {
        for (int scope = PAGE_SCOPE; scope <= APPLICATION_SCOPE; scope++) {
            // Session scope is skipped when the run has no session, since getScopeSession would
            // throw.
            if (scope != SESSION_SCOPE || session != null) {
                removeAttribute(name, scope);
            }
        }
    }

    public void removeAttribute(String name, int scope)
    {
        if (scope == PAGE_SCOPE) {
            attributes.remove(name);
        }
        else if (scope == REQUEST_SCOPE) {
            request.removeAttribute(name);
        }
        else if (scope == SESSION_SCOPE) {
            getScopeSession().removeAttribute(name);
        }
        else {
            getServletContext().removeAttribute(name);
        }
    }

    public int getAttributesScope(String name)
    {
        // Searches page, request, session and application in that order and returns the first
        // scope holding a non-null value, or 0 when none does; findAttribute relies on 0 meaning
        // absent.
        for (int scope = PAGE_SCOPE; scope <= APPLICATION_SCOPE; scope++) {
            if ((scope != SESSION_SCOPE || session != null)
                && getAttribute(name, scope) != null) {
                return scope;
            }
        }
        return 0;
    }

    public Enumeration getAttributeNamesInScope(int scope)
    {
        if (scope == PAGE_SCOPE) {
            return attributes.keys();
        }
        if (scope == REQUEST_SCOPE) {
            return request.getAttributeNames();
        }
        if (scope == SESSION_SCOPE) {
            return getScopeSession().getAttributeNames();
        }
        return getServletContext().getAttributeNames();
    }

    private HttpSession getScopeSession()
    {
        if (session == null) {
            throw new IllegalStateException();
        }
        return session;
    }

    public ExpressionEvaluator getExpressionEvaluator()
    {
        return null;
    }

    public VariableResolver getVariableResolver()
    {
        return null;
    }

    public HttpSession getSession()
    {
        return session;
    }

    public Object getPage()
    {
        return servlet;
    }

    public ServletRequest getRequest()
    {
        return request;
    }

    public ServletResponse getResponse()
    {
        return response;
    }

    public Exception getException()
    {
        Throwable t = (Throwable) request.getAttribute(EXCEPTION);
        // A Throwable that is not an Exception, such as an Error, is wrapped in a ServletException
        // so the return type holds.
        return t == null || t instanceof Exception ? (Exception) t : new ServletException(t);
    }

    public ServletConfig getServletConfig()
    {
        return servlet.getServletConfig();
    }

    public ServletContext getServletContext()
    {
        return servlet.getServletConfig().getServletContext();
    }

    public void forward(String path) throws ServletException, IOException
    {
        // Discards buffered output first; with a JRunJspWriter this throws once anything has been
        // flushed, so the forward never starts.
        jspWriter.clear();
        request.getRequestDispatcher(path).forward(request, response);
    }

    public void include(String path) throws ServletException, IOException
    {
        include(path, true);
    }

    /**
     * The included resource writes into this page's writer through a JSPIncludeResponse.
     */
    public void include(String path, boolean flush) throws ServletException, IOException
    {
        if (flush) {
            // On a JRunJspWriter this sets the flushed flag, so a later forward or clear on this
            // page fails.
            jspWriter.flush();
        }
        JSPIncludeResponse includeResponse =
            new JSPIncludeResponse((HttpServletResponse) response, jspWriter);
        try {
            request.getRequestDispatcher(path).include(request, includeResponse);
        }
        finally {
            // Runs in finally so the wrapper is deactivated even when the include throws.
            includeResponse.deactivate();
        }
    }

    public void handlePageException(Exception e) throws ServletException, IOException
    {
        handlePageException((Throwable) e);
    }

    /**
     * Forwards to the page's error page with the exception in the request, or throws it with the
     * page's own file and line.
     */
    public void handlePageException(Throwable t) throws ServletException, IOException
    {
        if (errorPageURL == null) {
            throw Utils.handleException(t, this);
        }
        // Both the JSP and servlet error attributes carry the throwable so the error page can read
        // either. forward then clears the buffer, which fails if output was already flushed.
        request.setAttribute(EXCEPTION, t);
        request.setAttribute("javax.servlet.error.exception", t);
        forward(errorPageURL);
    }
}
