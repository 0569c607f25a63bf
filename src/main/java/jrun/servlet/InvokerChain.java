package jrun.servlet;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The position is not passed in; JRunInvokerChain reads it from the worker thread.
 */
public interface InvokerChain {

    /**
     * method handles invoking the next invoker in the chain or invoking the
     * servlet once all Invokers are finished.
     */
    public void invokeNext(HttpServletRequest request, HttpServletResponse response) throws IOException,
            ServletException;
}
