/*
 * Serves the test web application's requests under /t/ and counts session creations and
 * destructions, answering each request with one plain-text line a test can match. The path info
 * picks a case: forward, include, a large body, session, cookie, or an echo of the request's
 * details. When the servlet is reached through an include, the include attributes replace the
 * request's own path. The session case prints the static counters, which all instances share.
 */
package jrun.servlet;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Arrays;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

import jrun.servlet.filters.TimingFilter;

/**
 * The test web application's servlet (under /t/) and session listener.
 */
public class WebTestServlet extends HttpServlet implements HttpSessionListener {

	/**
	 * Sessions created and destroyed since the class loaded; the /session case prints both.
	 */
	static int created;
	static int destroyed;

	public void sessionCreated(HttpSessionEvent event) {
		created++;
	}

	public void sessionDestroyed(HttpSessionEvent event) {
		destroyed++;
	}

	protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
		// An included request keeps the outer request's path info, so the include attribute is
		// read first: for /t/echo included from /t/include it gives /echo, not /include.
		String what = (String) request.getAttribute("javax.servlet.include.path_info");
		if (what == null)
			what = request.getPathInfo();
		// Reached through an include at the /stats servlet path, this prints only the time that
		// TimingFilter stored in the request.
		if ("/stats".equals(request.getAttribute("javax.servlet.include.servlet_path"))) {
			response.getWriter().print("elapsed=" + request.getAttribute(TimingFilter.ELAPSED_TIME_ATTRIBUTE));
			return;
		}
		response.setContentType("text/plain");
		PrintWriter out = response.getWriter();
		try {
			if (what.equals("/forward")) {
				request.getRequestDispatcher("t/echo?a=fwd").forward(request, response);
			} else if (what.equals("/include")) {
				out.print("before|");
				// The included echo writes between the markers, giving before|...|after.
				request.getRequestDispatcher("/t/echo?a=inc").include(request, response);
				out.print("|after");
			} else if (what.equals("/big")) {
				response.setContentLength(4000);
				// A new char array holds only '\0', so the replace turns it into the 4000 'x'
				// characters declared just above.
				out.print(new String(new char[4000]).replace('\0', 'x'));
			} else if (what.equals("/session")) {
				HttpSession session = request.getSession(true);
				Integer count = (Integer) session.getAttribute("count");
				// The count is 1 on a session's first request and grows by one on each later
				// request in that session.
				session.setAttribute("count", count = new Integer(count == null ? 1 : count.intValue() + 1));
				// With a timeout parameter the session expires after one idle second, so a test
				// can wait for sessionDestroyed.
				if (request.getParameter("timeout") != null)
					session.setMaxInactiveInterval(1);
				out.print(count + " " + created + " " + destroyed + " " + response.encodeURL("a?b#c"));
				// Invalidation comes after printing, so the line still shows the session before it
				// ends.
				if (request.getParameter("invalidate") != null)
					session.invalidate();
			} else if (what.equals("/cookie")) {
				Cookie[] cookies = request.getCookies();
				for (int i = 0; i < cookies.length; i++)
					out.print(cookies[i].getName() + "=" + cookies[i].getValue() + "/" + cookies[i].getVersion() + "/" + cookies[i].getPath() + " ");
				Cookie cookie = new Cookie("c", "1");
				cookie.setVersion(1);
				if (request.getParameter("age") != null)
					cookie.setMaxAge(Integer.parseInt(request.getParameter("age")));
				response.addCookie(cookie);
			} else {
				String[] a = request.getParameterValues("a");
				// Fields are separated by spaces and nulls print as "null", so a test can match
				// pieces such as "a=[fwd]" or "secure=true".
				out.print(request.getMethod() + " " + request.getRequestURI() + " " + request.getServletPath() + " "
						+ request.getPathInfo() + " " + request.getQueryString() + " " + request.getRequestURL() + " a="
						 + (a == null ? null : Arrays.asList(a)) + " b=" + request.getParameter("b") + " h="
						+ request.getHeader("x-test") + " inc=" + request.getAttribute("javax.servlet.include.request_uri")
						+ " invoked=" + request.getAttribute("invoked") + " secure=" + request.isSecure() + " ");
			}
		} catch (Exception e) {
			// Any failure, including one from a forward or an include, is printed into the
			// response.
			out.print(e);
		}
	}
}
