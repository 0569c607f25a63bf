/*
 * Wraps a response during an include so that text the included code writes through getWriter goes
 * into the including page's JspWriter. While active, getWriter returns one cached PrintWriter over
 * that JspWriter; after deactivate, it returns the wrapped response's own writer. getOutputStream
 * always throws IllegalStateException.
 */
package jrun.jsp.runtime;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;
import javax.servlet.jsp.JspWriter;

final class JSPIncludeResponse extends HttpServletResponseWrapper
{
    private PrintWriter writer;
    private JspWriter   jspWriter;
    private boolean     active;

    JSPIncludeResponse(HttpServletResponse response, JspWriter jspWriter)
    {
        super(response);
        this.jspWriter = jspWriter;
        this.active = true;
    }

    public void deactivate()
    {
        active = false;
    }

    public PrintWriter getWriter() throws IOException
    {
        if (!active) {
            return super.getWriter();
        }
        if (writer == null) {
            // close does nothing, so included code cannot close the caller's JspWriter through
            // this PrintWriter.
            writer = new PrintWriter(jspWriter) {
                public void close() { }
            };
        }
        return writer;
    }

    public ServletOutputStream getOutputStream() throws IOException
    {
        throw new IllegalStateException();
    }
}
