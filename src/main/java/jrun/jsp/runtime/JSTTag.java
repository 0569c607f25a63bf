/*
 * Base class for a compiled page that runs as a custom tag inside another page. setPageContext
 * captures the caller's request and response, wraps the caller's writer as this tag's out, and
 * calls init, which stores config and then runs __init and jspInit. doStartTag and doEndTag point
 * the include request-URI and servlet-path attributes at this page's path, run the doStartTagV or
 * doEndTagV hook, and restore the earlier values in finally. The same object also extends
 * TagExtraInfo, and filterVariables serves that role.
 */
package jrun.jsp.runtime;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.Tag;
import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.TagInfo;
import javax.servlet.jsp.tagext.VariableInfo;

import jrun.jsp.JSPServletConfig;

public abstract class JSTTag extends TagExtraInfo implements Tag, JRunJspPage
{
    /**
     * Servlet-spec include attributes; pushAttributes sets both to pagePath while a hook runs.
     */
    public static final String INC_REQUEST_URI =
        "javax.servlet.include.request_uri";
    public static final String INC_SERVLET_PATH =
        "javax.servlet.include.servlet_path";
    public static final String NAME_FROM_ATTRIBUTE = "value_not_used";

    protected PageContext        callerPageContext;
    protected JRunPageContext    pageContext;
    protected HttpServletResponse response;
    protected HttpServletRequest  request;
    protected JspWriter           out;
    protected Tag                 parent;
    protected int                 returnValue;
    protected TagInfo             tagInfo;
    protected String              pagePath;
    protected ServletConfig       config;

    public JspWriter getOut()
    {
        return out;
    }

    public void doEndTagV() throws JspException, IOException, ServletException
    {
    }

    public void doStartTagV() throws JspException, IOException, ServletException
    {
    }

    public int doEndTag() throws JspException
    {
        // EVAL_PAGE lets the caller's page continue unless doEndTagV sets returnValue otherwise.
        // Checked exceptions are rethrown as JspException carrying only the message, so the
        // cause's own stack trace is not attached.
        returnValue = EVAL_PAGE;
        Object[] attrs = pushAttributes();
        try {
            doEndTagV();
        }
        catch (ServletException se) {
            throw new JspException(se.getMessage());
        }
        catch (IOException ioe) {
            throw new JspException(ioe.getMessage());
        }
        finally {
            // Restoring in finally puts the caller's include attributes back even when the hook
            // throws.
            popAttributes(attrs);
        }
        return returnValue;
    }

    public void setPageContext(PageContext callerPageContext)
    {
        this.callerPageContext = callerPageContext;
        this.request = (HttpServletRequest) callerPageContext.getRequest();
        this.response = (HttpServletResponse) callerPageContext.getResponse();
        // tagInfo and pagePath are set before init, because the config built below uses pagePath
        // and getServletInfo reads tagInfo.
        this.tagInfo = getTagInfo();
        this.pagePath = __getPagePath();
        // out wraps the caller's current writer; JSTPageContext.initialize picks this writer up
        // through getOut.
        out = new IncludeJspWriterWrapper(callerPageContext.getOut());
        // this.config is assigned before __init, so it is set even when __init throws. The
        // exception can't be thrown out of setPageContext as it is, so it goes out unchecked.
        try {
            init(new JSPServletConfig(pagePath, 
                             callerPageContext.getServletContext(), null));
        }
        catch (ServletException se) {
            throw new RuntimeException(se);
        }
    }

    public int doStartTag() throws JspException
    {
        // EVAL_BODY_INCLUDE evaluates the tag body into the current output unless doStartTagV
        // changes returnValue.
        returnValue = EVAL_BODY_INCLUDE;
        Object[] attrs = pushAttributes();
        try {
            doStartTagV();
        }
        catch (ServletException se) {
            throw new JspException(se.getMessage());
        }
        catch (IOException ioe) {
            throw new JspException(ioe.getMessage());
        }
        finally {
            popAttributes(attrs);
        }
        return returnValue;
    }

    public void release()
    {
        // service also calls this in finally, so getOut returns null after _jspService completes.
        out = null;
        pageContext = null;
        callerPageContext = null;
    }

    public Tag getParent()
    {
        return parent;
    }

    public void setParent(Tag parent)
    {
        this.parent = parent;
    }

    public void destroy()
    {
        jspDestroy();
    }

    public ServletConfig getServletConfig()
    {
        return config;
    }

    public void init(ServletConfig config) throws ServletException
    {
        this.config = config;
        __init(config);
        jspInit();
    }

    public String getServletInfo()
    {
        return tagInfo.getTagName();
    }

    public void service(ServletRequest request, 
                        ServletResponse response) throws ServletException,
                                                         IOException
    {
        try {
            // Casts both arguments, so a non-HTTP request or response throws ClassCastException
            // before _jspService runs.
            _jspService((HttpServletRequest) request, 
                        (HttpServletResponse) response);
        }
        finally {
            release();
        }
    }

    public PageContext getCallerPageContext()
    {
        return callerPageContext;
    }

    public void jspInit()
    {
    }

    public void jspDestroy()
    {
    }

    /**
     * A variable tied to an attribute is kept only when the tag supplies that attribute as a
     * translation-time value, and its name becomes the attribute's value. Variables with no
     * attribute are always kept.
     */
    public static VariableInfo[] filterVariables(JSTVariableInfo[] vars, 
                                                 TagData td)
    {
        // Example: take vars with attribute names "id" and null. If td gives "id" the value "x",
        // both are kept, and the first now reports name x. If "id" is a request-time expression or
        // is absent, only the second is kept. The kept objects are modified in place.
        List attrs = new ArrayList();
        for (int i = 0; i < vars.length; i++) {
            JSTVariableInfo var = vars[i];
            if (var.getAttributeName() != null) {
                Object attributeVarName = td.getAttribute(var.getAttributeName());
                if (attributeVarName == TagData.REQUEST_TIME_VALUE) {
                    continue;
                }
                if (attributeVarName != null) {
                    var.setAttributeVarName((String) attributeVarName);
                    attrs.add(var);
                }
            }
            else {
                attrs.add(var);
            }
        }
        // The array's runtime type is JSTVariableInfo[], which the cast to VariableInfo[] accepts
        // because arrays are covariant.
        return (VariableInfo[]) attrs.toArray(new JSTVariableInfo[0]);
    }

    protected Object[] pushAttributes()
    {
        // Saves the previous values, which may be null, so that popAttributes can restore them.
        Object uriAttr =request.getAttribute(INC_REQUEST_URI);
        Object pathAttr = request.getAttribute(INC_SERVLET_PATH);
        request.setAttribute(INC_REQUEST_URI, pagePath);
        request.setAttribute(INC_SERVLET_PATH, pagePath);
        return new Object[] { uriAttr, pathAttr };
    }

    protected void popAttributes(Object[] attrs)
    {
        // attrs must be the array from the matching pushAttributes; a saved null goes to
        // setAttribute, which the servlet API treats like removeAttribute.
        request.setAttribute(INC_REQUEST_URI, attrs[0]);
        request.setAttribute(INC_SERVLET_PATH, attrs[1]);
    }

    public abstract void   __init(ServletConfig config) throws ServletException;
    public abstract void   __setPageContextPool(Stack pool);
    public abstract Stack  __getPageContextPool();
    public abstract String __getPagePath();
    public abstract void   _jspService(HttpServletRequest request, 
                                       HttpServletResponse response)
                                          throws ServletException, IOException;
}
