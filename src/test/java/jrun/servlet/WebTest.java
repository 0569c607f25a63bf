/*
 * Before each test, starts the server from servers/default, deploys src/test/webtest again if the
 * running server lacks it, and reads the Web service's port through JMX. Static helpers open
 * sockets to that port, send raw HTTP/1.0 and parse responses by hand: header finds a header
 * value, body cuts after the blank line, readResponse reads one response of a kept connection.
 * SecurityTest imports these helpers and calls start, so they depend on port being set first. The
 * tests cover keep-alive pipelining, static files and refusals, slow or broken headers, forward
 * and include, cookies and sessions, invokers and the timing filter.
 */
package jrun.servlet;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;

import javax.management.ObjectName;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;

import solberel.kernel.JRun;

import static org.junit.Assert.*;

/**
 * The HTTP listener and servlet engine over a real socket: the sample web application at "/" and
 * the test web application src/test/webtest at "/webtest".
 */
public class WebTest {

	/**
	 * Kept across tests, so invokers added to it stay for the rest of the server run.
	 */
	static WebApplicationService webtest;
	static int port;

	@Before
	public void start() throws Exception {
		JRun.start(new File("servers/default"));
		// Deploys webtest on the first test, or again when the running server no longer lists it,
		// as after a shutdown.
		if (webtest == null || !Arrays.asList(ServletEngineService.getWebApplications()).contains(webtest))
			webtest = (WebApplicationService) JRun.startService(new WebApplicationService(new File("src/test/webtest")),
					"ServletEngineService:service=webtest");
		// Read after each start so the helpers use the current listener's port.
		port = ((Integer) ManagementFactory.getPlatformMBeanServer().getAttribute(new ObjectName(":service=WebService"), "Port")).intValue();
	}

	@AfterClass
	public static void stop() {
		JRun.shutdown();
	}

	static Socket connect() throws IOException {
		Socket socket = new Socket("127.0.0.1", port);
		// The 5 second read timeout turns a response that never ends into a failed read.
		socket.setSoTimeout(5000);
		return socket;
	}

	/** Sends a request and reads the response until the server closes the connection. */
	static String http(String request) throws IOException {
		Socket socket = connect();
		try {
			socket.getOutputStream().write(request.getBytes("ISO-8859-1"));
			// ISO-8859-1 maps each byte to one character, so body lengths in characters equal byte
			// counts.
			return new String(readAll(socket.getInputStream(), -1), "ISO-8859-1");
		} finally {
			socket.close();
		}
	}

	static String get(String path, String headers) throws IOException {
		return http("GET " + path + " HTTP/1.0\r\n" + headers + "\r\n");
	}

	static byte[] readAll(InputStream in, int limit) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int b;
		// With limit -1 the size never matches, so reading goes on to the end of the stream.
		// Otherwise it stops after limit bytes, for example 7, or earlier if the stream ends.
		while (out.size() != limit && (b = in.read()) >= 0)
			out.write(b);
		return out.toByteArray();
	}

	/** Reads one response of a kept connection: its header, then Content-Length bytes. */
	static String readResponse(InputStream in) throws IOException {
		StringBuffer head = new StringBuffer();
		// Reads byte by byte so no body byte is consumed past the blank line.
		while (!head.toString().endsWith("\r\n\r\n"))
			head.append((char) in.read());
		// 16 is the length of "Content-Length: ". The value runs up to the next '\r', so
		// "Content-Length: 7\r\n" gives 7. The response must carry that header.
		String length = head.substring(head.indexOf("Content-Length: ") + 16);
		length = length.substring(0, length.indexOf('\r'));
		// Reads exactly that many bytes, leaving any following response unread on the stream.
		return head + new String(readAll(in, Integer.parseInt(length)), "ISO-8859-1");
	}

	static String header(String response, String name) {
		int i = response.indexOf("\r\n" + name + ": ");
		// Searching for "\r\n" plus the name matches only the start of a header line, never the
		// status line. The value starts 4 characters past the match plus the name, for example at
		// i + 12 for "Location", and ends at the next '\r'. Only the first occurrence counts, the
		// match is case-sensitive, and null means the header is absent.
		return i < 0 ? null : response.substring(i + name.length() + 4, response.indexOf('\r', i + 2));
	}

	static String body(String response) {
		return response.substring(response.indexOf("\r\n\r\n") + 4);
	}

	@Test(timeout = 20000)
	public void keepAliveRequestsWithQueryHeadersAndBody() throws Exception {
		Socket socket = connect();
		OutputStream out = socket.getOutputStream();
		// One write carries three requests: a keep-alive GET with a repeated parameter and an
		// X-Test header, and a keep-alive POST whose 7-byte form body "a=3&b=4" runs straight into
		// a final GET without keep-alive. The Content-Length of 7 is what separates the POST body
		// from the third request.
		out.write(("GET /webtest/t/echo?a=1&a=2 HTTP/1.0\r\nConnection: Keep-alive\r\nX-Test: yes\r\nHost: localhost\r\n\r\n"
				+ "POST /webtest/t/echo HTTP/1.0\r\nConnection: keep-alive\r\nContent-Type: application/x-www-form-urlencoded\r\n"
				+ "Content-Length: 7\r\n\r\na=3&b=4GET /webtest/index.html HTTP/1.0\r\n\r\n").getBytes());
		String first = readResponse(socket.getInputStream());
		assertTrue(first, first.startsWith("HTTP/1.0 200 OK\r\n"));
		assertEquals("keep-alive", header(first, "Connection"));
		// The echo body lists the request line parts, the query, the request URL, the values of a
		// and b, and the X-Test header.
		assertTrue(first, body(first).startsWith("GET /webtest/t/echo /t /echo a=1&a=2 http://localhost:" + port
				+ "/webtest/t/echo a=[1, 2] b=null h=yes "));
		String second = readResponse(socket.getInputStream());
		assertTrue(second, body(second).startsWith("POST /webtest/t/echo /t /echo null http://"));
		// The form body supplies the POST parameters, and the header from the first request does
		// not carry over.
		assertTrue(second, body(second).indexOf("a=[3] b=4 h=null") > 0);
		String third = new String(readAll(socket.getInputStream(), -1));
		// The last request did not ask for keep-alive, so the server says close and ends the
		// connection.
		assertEquals("close", header(third, "Connection"));
		assertEquals("welcome\n", body(third));
		socket.close();
		String big = get("/webtest/t/big", "Connection: Keep-alive\r\n");
		// The big response closes the connection even though keep-alive was requested.
		assertEquals("close", header(big, "Connection"));
		assertTrue(body(big).startsWith("xxxx"));
	}

	@Test(timeout = 20000)
	public void staticFiles() throws Exception {
		String index = get("/index.html", "");
		String lastModified = header(index, "Last-Modified");
		assertNotNull(index, lastModified);
		// Content-Length matches the body as sent, including the text TimingFilter appends.
		assertEquals(String.valueOf(body(index).length()), header(index, "Content-Length"));
		assertEquals("text/html", header(index, "Content-Type"));
		assertTrue(body(index).endsWith("<p><small>Timed by TimingFilter.</small></p>\n"));

		// Sending back the returned Last-Modified makes the file count as unchanged.
		assertTrue(get("/index.html", "If-Modified-Since: " + lastModified + "\r\n").startsWith("HTTP/1.0 304 "));
		String head = http("HEAD /index.html HTTP/1.0\r\n\r\n");
		// HEAD reports the size of the file on disk and sends no body.
		assertEquals(String.valueOf(new File("servers/default/default/index.html").length()), header(head, "Content-Length"));
		assertEquals("", body(head));

		String redirect = get("/docs", "Host: localhost\r\n");
		assertTrue(redirect.startsWith("HTTP/1.0 302 "));
		// A directory requested without its trailing slash is redirected to it, using the Host
		// header and the listener's port.
		assertEquals("http://localhost:" + port + "/docs/", header(redirect, "Location"));
		assertTrue(get("/docs/", "").indexOf("<a href=\"readme.txt\">readme.txt</a>") > 0);
		// The webtest application serves its welcome file for the bare directory.
		assertEquals("welcome\n", body(get("/webtest/", "")));
		assertEquals("text/x-test", header(get("/webtest/sub/file.txt", ""), "Content-Type"));
	}

	/** Whether the process holds the file open (Linux; elsewhere always false). */
	static boolean opened(File file) throws IOException {
		// Each entry of /proc/self/fd is a link to a file the process has open. Without that
		// directory listFiles returns null and the loop does not run.
		File[] fds = new File("/proc/self/fd").listFiles();
		for (int i = 0; fds != null && i < fds.length; i++) {
			try {
				// Links that cannot be read, for example a descriptor closed meanwhile, are
				// skipped.
				if (Files.readSymbolicLink(fds[i].toPath()).equals(file.getCanonicalFile().toPath()))
					return true;
			} catch (IOException e) {
			}
		}
		return false;
	}

	@Test(timeout = 20000)
	public void servedAndRefusedFilesAreClosed() throws Exception {
		File file = new File("src/test/webtest/sub/file.txt");
		assertTrue(get("/webtest/sub/file.txt", "").startsWith("HTTP/1.0 200 "));
		assertFalse(opened(file));
		// A trailing slash on a file is refused with 400, and that file must be closed too.
		assertTrue(get("/webtest/sub/file.txt/", "").startsWith("HTTP/1.0 400 "));
		assertFalse(opened(file));
	}

	@Test(timeout = 20000)
	public void refusedAndMissingFiles() throws Exception {
		assertTrue(get("/WEB-INF/web.xml", "").startsWith("HTTP/1.0 403 "));
		assertTrue(get("/META-INF", "").startsWith("HTTP/1.0 403 "));
		// A path that climbs with ".." is refused even though it points back inside the
		// application.
		assertTrue(get("/docs/../index.html", "").startsWith("HTTP/1.0 403 "));
		assertTrue(get("/index.html/", "").startsWith("HTTP/1.0 400 "));
		assertTrue(http("DELETE /index.html HTTP/1.0\r\n\r\n").startsWith("HTTP/1.0 501 "));
		// Unlike /docs/, this directory has no listing or welcome file and is refused with 403.
		assertTrue(get("/webtest/sub/", "").startsWith("HTTP/1.0 403 "));
		String missing = get("/missing.html", "");
		assertTrue(missing.startsWith("HTTP/1.0 404 "));
		assertTrue(missing.indexOf("/missing.html") > 0);
		missing = get("/webtest/missing.html", "");
		assertTrue(missing.startsWith("HTTP/1.0 404 "));
		// webtest has its own not-found page, while the root application's 404 names the missing
		// path.
		assertEquals("custom not found\n", body(missing));
	}

	@Test(timeout = 20000)
	public void headerAfterPauseBlankOrCutOff() throws Exception {
		Socket socket = connect();
		OutputStream out = socket.getOutputStream();
		out.write("GET /webtest/t/echo HTTP/1.0\r\n".getBytes());
		// The pause between the request line and the headers must not make the server answer
		// early.
		Thread.sleep(1500);
		out.write("X-Test: yes\r\n\r\n".getBytes());
		String response = body(new String(readAll(socket.getInputStream(), -1)));
		socket.close();
		assertTrue(response, response.startsWith("GET /webtest/t/echo /t /echo null ") && response.indexOf(" h=yes ") > 0);
		socket = connect();
		out = socket.getOutputStream();
		out.write("POST /webtest/t/echo HTTP/1.0\r\nConnection: Keep-alive\r\n\r\n".getBytes());
		readResponse(socket.getInputStream());
		// After the first response, only blank lines arrive, and the server closes the kept
		// connection.
		out.write("\r\n\r\n".getBytes());
		assertEquals(-1, socket.getInputStream().read());
		socket.close();
		socket = connect();
		socket.getOutputStream().write("GET /webtest/index.html HTTP/1.0".getBytes());
		// A request line without its line end, followed by end of input, gets no response and the
		// connection is closed.
		socket.shutdownOutput();
		assertEquals(-1, socket.getInputStream().read());
		socket.close();
	}

	@Test
	public void forwardWithoutSessionServiceAsksWrappedRequest() {
		// Every boolean method of this proxy returns true and getRequestedSessionId returns "abc";
		// all other methods return null.
		HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[] { HttpServletRequest.class }, new InvocationHandler() {
					public Object invoke(Object proxy, Method method, Object[] args) {
						if (method.getName().equals("getRequestedSessionId"))
							return "abc";
						return method.getReturnType() == boolean.class ? Boolean.TRUE : null;
					}
				});
		ForwardRequest forward = ForwardRequest.create(request, null, new WebApplicationService(new File("none")),
				"/a", "", "/a", null, null, null);
		// The forward takes the session id validity from the wrapped request, and getSession(true)
		// yields null.
		assertTrue(forward.isRequestedSessionIdValid());
		assertNull(forward.getSession(true));
	}

	@Test(timeout = 20000)
	public void forwardAndInclude() throws Exception {
		String forward = body(get("/webtest/t/forward?a=outer", "Host: localhost\r\n"));
		// The forward prepends a=fwd to the outer a and reports the target's URI and URL.
		assertTrue(forward, forward.startsWith("GET /webtest/t/echo /t /echo a=fwd http://localhost:" + port
				+ "/webtest/t/echo a=[fwd, outer] "));
		String include = body(get("/webtest/t/include?a=outer", ""));
		// The include keeps the outer request's URI and parameters, while the included echo also
		// sees a=inc and the include URI.
		assertTrue(include, include.startsWith("before|GET /webtest/t/include /t /include a=outer "));
		assertTrue(include, include.indexOf("a=[inc, outer] b=null h=null inc=/webtest/t/echo invoked") > 0);
		assertTrue(include, include.indexOf(" |after") > 0);
	}

	@Test(timeout = 20000)
	public void cookiesAndSessions() throws Exception {
		String cookies = get("/webtest/t/cookie", "Cookie: $Version=1; a=x; $Path=/p, b=y\r\n");
		// a gets version 1 and path /p from the $ attributes; b, after the comma, gets version 0
		// and no path.
		assertTrue(cookies, body(cookies).startsWith("a=x/1//p b=y/0/null "));
		// A version 1 cookie is sent both as Set-Cookie2 and as a plain Set-Cookie.
		assertTrue(cookies, cookies.indexOf("\r\nSet-Cookie2: c=1;version=1; discard\r\nSet-Cookie: c=1\r\n") > 0);

		// The counters are shared by all tests, so only changes from these starting values are
		// checked.
		int created = WebTestServlet.created;
		int destroyed = WebTestServlet.destroyed;
		String first = get("/webtest/t/session", "");
		String cookie = header(first, "Set-Cookie");
		assertTrue(cookie, cookie.startsWith("JSESSIONID=") && cookie.endsWith(";path=/webtest"));
		// 11 is the length of "JSESSIONID=".
		String id = cookie.substring(11, cookie.indexOf(';'));
		assertTrue(body(first).startsWith("1 " + (created + 1)));
		// A new session has no cookie yet, so the servlet's URL gets ;jsessionid added.
		assertTrue(body(first).indexOf(" a;jsessionid=" + id + "?b#c") > 0);
		String second = get("/webtest/t/session", "Cookie: JSESSIONID=" + id + "\r\n");
		assertNull(header(second, "Set-Cookie"));
		assertTrue(body(second).startsWith("2 "));
		// Once the session id arrives as a cookie, URLs are no longer rewritten.
		assertTrue(body(second).indexOf(" a?b#c") > 0);
		String third = body(get("/webtest/t/session;jsessionid=" + id + "?invalidate=1", ""));
		// An id given in the URL brings the rewriting back, and invalidate=1 destroys the session.
		assertTrue(third.startsWith("3 ") && third.indexOf(" a;jsessionid=" + id + "?b#c") > 0);
		assertEquals(destroyed + 1, WebTestServlet.destroyed);
		// The invalidated id yields a fresh session whose count starts again at 1.
		assertTrue(body(get("/webtest/t/session", "Cookie: JSESSIONID=" + id + "\r\n")).startsWith("1 "));

		get("/webtest/t/session?timeout=1", "");
		Thread.sleep(3000);
		// A session with a 1 second timeout must be destroyed within the 3 second wait.
		assertEquals(destroyed + 2, WebTestServlet.destroyed);
	}

	@Test(timeout = 20000)
	public void cookieExpiresCountFromTheResponse() throws Exception {
		Socket socket = connect();
		OutputStream out = socket.getOutputStream();
		out.write("GET /webtest/t/echo HTTP/1.0\r\nConnection: Keep-alive\r\n\r\n".getBytes());
		readResponse(socket.getInputStream());
		// The pause of over 2 seconds on the kept connection would show up if expires were counted
		// from an earlier point, such as the connection's start.
		Thread.sleep(2100);
		out.write("GET /webtest/t/cookie?age=3600 HTTP/1.0\r\nCookie: a=x\r\n\r\n".getBytes());
		String response = new String(readAll(socket.getInputStream(), -1));
		socket.close();
		String cookie = header(response, "Set-Cookie");
		long expires = new HeaderDateFormat("EEE, dd-MMM-yyyy HH:mm:ss z").parseDate(cookie.substring(cookie.indexOf("expires=") + 8));
		long date = new HeaderDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz").parseDate(header(response, "Date"));
		// 3599000 ms rather than 3600000 allows for Date and expires both being cut to whole
		// seconds.
		assertTrue(cookie, expires - date >= 3599000);
	}

	@Test(timeout = 20000)
	public void invokersRunAroundEachRequest() throws Exception {
		webtest.addInvoker(new Marker("A"));
		webtest.addInvoker(new Marker("B"));
		// Invokers run in the order added, each appending its mark before the servlet writes the
		// attribute.
		assertTrue(body(get("/webtest/t/echo", "")).indexOf(" invoked=AB ") > 0);
		// A second request shows AB again, because the marks live in that request's attribute and
		// do not pile up.
		assertTrue(body(get("/webtest/t/echo", "")).indexOf(" invoked=AB ") > 0);
	}

	static class Marker implements Invoker {
		String mark;

		Marker(String mark) {
			this.mark = mark;
		}

		public void invoke(HttpServletRequest request, HttpServletResponse response, InvokerChain chain)
				throws IOException, ServletException {
			Object before = request.getAttribute("invoked");
			// Appends this mark to what earlier invokers left. Without invokeNext the request
			// would not reach later invokers or the servlet.
			request.setAttribute("invoked", (before == null ? "" : before) + mark);
			chain.invokeNext(request, response);
		}
	}

	@Test(timeout = 20000)
	public void timingFilterIncludesStatsPageInTextResponses() throws Exception {
		String echo = body(get("/webtest/t/echo", ""));
		// The plain text echo response ends with the filter's elapsed time in digits.
		assertTrue(echo, echo.matches("GET .* elapsed=\\d+"));
		// The HTML page of webtest does not get the elapsed text.
		assertFalse(body(get("/webtest/index.html", "")).endsWith("elapsed"));
	}
}
