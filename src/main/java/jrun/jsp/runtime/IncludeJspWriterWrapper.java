package jrun.jsp.runtime;

import javax.servlet.jsp.JspWriter;

/**
 * The writer of a JST tag: writes into its caller's writer, which stays open when the tag ends.
 */
public class IncludeJspWriterWrapper extends JspWriterWrapper
{
    public IncludeJspWriterWrapper(JspWriter writer)
    {
        super(writer);
    }

    public void close()
    {
    }
}
