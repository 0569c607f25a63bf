package jrun.jsp;

import java.util.Collections;
import java.util.Enumeration;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;

/**
 * The configuration of a page or JST tag: named after its page path, with the init parameters of
 * the given configuration (none when it is null).
 */
public class JSPServletConfig implements ServletConfig
{
    private String         pagePath;
    private ServletContext context;
    private ServletConfig  parameters;

    public JSPServletConfig(String pagePath, ServletContext context, ServletConfig parameters)
    {
        this.pagePath = pagePath;
        this.context = context;
        this.parameters = parameters;
    }

    public String getServletName()
    {
        return pagePath;
    }

    public ServletContext getServletContext()
    {
        return context;
    }

    public String getInitParameter(String name)
    {
        return parameters == null ? null : parameters.getInitParameter(name);
    }

    public Enumeration getInitParameterNames()
    {
        return parameters == null ? Collections.enumeration(Collections.EMPTY_LIST)
                                  : parameters.getInitParameterNames();
    }
}
