/*
 * Answers every request in plain text with the remote user, auth type, whether the user is in role
 * boss and whether a client security ID is set, separated by spaces. For example: "guest FORM
 * false true".
 */
package jrun.servlet;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jrun.security.JRunClientSecurityContext;
import jrun.servlet.security.AuthenticatedPrincipal;

/**
 * The security test web application's servlet: tells who the request's user is.
 */
public class SecurityTestServlet extends HttpServlet {

	protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
		response.setContentType("text/plain");
		response.getWriter().print(request.getRemoteUser() + " " + request.getAuthType() + " " + request.isUserInRole("boss")
				+ " " + (JRunClientSecurityContext.getSecurityID() != null));
		// Logs off only after the line is written, so the response still shows the user. The cast
		// assumes an authenticated request when the path info is /logoff.
		if ("/logoff".equals(request.getPathInfo()))
			((AuthenticatedPrincipal) request.getUserPrincipal()).logoff();
	}
}
