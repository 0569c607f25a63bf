package jrun.jsp.runtime;

import java.util.Stack;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.jsp.HttpJspPage;

/**
 * A translated page or JST tag: a servlet that keeps a pool of page contexts and knows its page's path.
 */
public interface JRunJspPage extends HttpJspPage
{
    public void   __init(ServletConfig config) throws ServletException;
    public void   __setPageContextPool(Stack pool);
    public Stack  __getPageContextPool();
    public String __getPagePath();
}
