package jrun.servlet;

import javax.servlet.http.HttpServletResponse;

/**
 * The response of a request as the servlet engine writes it: the connection the request came on.
 */
public interface JRunResponse extends HttpServletResponse {
}
