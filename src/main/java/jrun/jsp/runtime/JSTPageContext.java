/*
 * Page context for tag-style pages: initialize takes the JSTTag's writer as jspWriter before the
 * superclass initialization runs, and resetWriter strips JspWriterWrapper layers off jspWriter.
 */
package jrun.jsp.runtime;

import java.io.IOException;

import javax.servlet.Servlet;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.jsp.JspWriter;

public class JSTPageContext extends JRunPageContext
{
    public void initialize(Servlet s, ServletRequest request,
                           ServletResponse response, String errorPageURL,
                           boolean needsSession, int bufferSize,
                           boolean autoFlush) throws IOException
    {
        // Casts the servlet to JSTTag, so any other servlet type throws ClassCastException; a null
        // out leaves jspWriter as it was.
        JspWriter out = ((JSTTag) s).getOut();
        if (out != null) {
            jspWriter = out;
        }
        super.initialize(s, request, response, errorPageURL, needsSession,
                         bufferSize, autoFlush);
    }

    protected void resetWriter()
    {
        while (jspWriter instanceof JspWriterWrapper) {
            jspWriter = ((JspWriterWrapper) jspWriter).getWriter();
        }
    }
}
