/*
 * ServletException that keeps the original throwable as its cause and records the page path and
 * line it was traced to; getMessage is delegated to ReflectionMessageException.
 */
package jrun.jsp.runtime;

import javax.servlet.ServletException;

import solberel.util.ReflectionMessageException;

public class UncaughtPageException extends ServletException
{
    public final int    line;
    public final String page;

    public UncaughtPageException(Throwable e, int line, String page)
    {
        super(e);
        this.line = line;
        this.page = page;
    }

    public String getMessage()
    {
        return ReflectionMessageException.getMessage(this);
    }
}
