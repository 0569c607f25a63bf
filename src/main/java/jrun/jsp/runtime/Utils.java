/*
 * Static helpers that turn an exception thrown from a compiled page into a ServletException
 * pointing at the page source. handleException finds the _jspService frame in the printed stack
 * trace, parses its line number, and looks that number up in the line-number table of the page's
 * JSPClassLoader.
 */
package jrun.jsp.runtime;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;

import javax.servlet.ServletException;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;

import jrun.jsp.JSPClassLoader;
import jrun.jsp.compiler.LineNumberMapping;
import jrun.jsp.compiler.LineNumberMappingTable;

public class Utils
{
    public static ServletException handleException(Throwable e, 
                                                   PageContext pageContext)
        throws ServletException, IOException
    {
        ClassLoader cl = pageContext.getPage().getClass().getClassLoader();
        // Line mapping is tried only when the page class was loaded by a JSPClassLoader; otherwise
        // a plain ServletException wrapping e is returned.
        if (cl instanceof JSPClassLoader)
        {
            LineNumberMappingTable table = 
                ((JSPClassLoader) cl).getLineNumberMappingTable();
            int javaLine = Utils.getStackTraceLineNumber(e, "_jspService");

	    // A JspException with no message but with an IOException or ServletException root cause
	    // rethrows that cause as is. Other root causes fall through to the mapping.
	    if (e instanceof JspException && e.getMessage() == null)
	    {
		Throwable t = ((JspException) e).getRootCause();

		if (t instanceof IOException)
		    throw (IOException) t;

		if (t instanceof ServletException)
		    throw (ServletException) t;
	    }

            if (javaLine >= 0)
            {
                LineNumberMapping mapping = table.getMapping(javaLine);
                if (mapping != null) 
                {
                    String realPage = "/" + mapping.getSourceFile();
                    int realLine = mapping.getSourceLine();
                    // A mapping whose source line is -1 is treated as unmapped.
                    if (realLine != -1)
                    {
                        return new UncaughtPageException(e, realLine, 
                                                         realPage);
                    }
                }
            }
        }
        return new ServletException(e);
    }

    public static String getStackTraceAsString(Throwable t)
    {
        StringWriter sw = new StringWriter();
        PrintWriter out = new PrintWriter(sw);
        t.printStackTrace(out);
        return sw.toString();
    }

    public static String getStackTraceLine(Throwable t, String method)
    {
        return Utils.getStackTraceLine(Utils.getStackTraceAsString(t), method);
    }

    public static String getStackTraceLine(String t, String method)
    {
        BufferedReader br = new BufferedReader(new StringReader(t));
        String s;
        try {
            // Returns the first line that contains method as a plain substring, or null if none
            // does.
            while ((s = br.readLine()) != null) {
                if (s.indexOf(method) != -1) {
                    return s;
                }
            }
        } catch (IOException ioe) {}

        return null;
    }

    public static int getStackTraceLineNumber(Throwable t, String method)
    {
        String line = 
            Utils.getStackTraceLine(Utils.getStackTraceAsString(t), method);
        return getStackTraceLineNumber(line);
    }

    public static int getStackTraceLineNumber(String line)
    {
        if (line == null) {
            return -1;
        }
        // Reads the text between the first colon and the next ')' after it. A missing colon or ')'
        // gives -1, and a non-numeric slice makes parseInt throw NumberFormatException.
        int colon = line.indexOf(':');
        if (colon == -1) {
            return -1;
        }
        int paren = line.indexOf(')', colon);
        if (paren == -1) {
            return -1;
        }
        return Integer.parseInt(line.substring(colon+1, paren));
    }

}
