package jrun.servlet;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Links run in the order they were added to a JRunInvokerChain.
 */
public interface Invoker {

    /**
     * method must either invoke the next invoker in the chain or the servlet
     * itself.
     */
    public void invoke(HttpServletRequest request, HttpServletResponse response, InvokerChain chain) throws IOException,
            ServletException;
}
