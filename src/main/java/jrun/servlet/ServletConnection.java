/*
 * Holds one request's state on a connection that is both request and response: incoming headers,
 * attributes, parameters and cookies parsed on first use, and the outgoing status, headers,
 * cookies, content type and encoding. readRequest drops the previous request's state, and
 * commitHeaders sends status and headers once through the abstract writeStatus and writeHeader
 * that subclasses supply. Byte counts go into a metrics array shared with the service and locked
 * on the array. Path, session and security queries give fixed defaults here.
 */
package jrun.servlet;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.security.Principal;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import solberel.kernel.JRun;
import solberel.scheduler.WorkerThread;
import solberel.util.MultiKeyContainer;
import solberel.util.RB;

/**
 * The connection of one request: both its HttpServletRequest and its HttpServletResponse. The
 * status line and headers are written once, at commit. getContentType, getCharacterEncoding and
 * setCharacterEncoding answer for the response; a RequestWrapper answers them for the request.
 */
public abstract class ServletConnection implements HttpServletRequest, JRunResponse, HttpConstants {

	/**
	 * Shared by every connection; HeaderDateFormat synchronizes its methods, so the one instance
	 * can serve many threads.
	 */
	private static final HeaderDateFormat dateFormat = new HeaderDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz");

	/** The request's headers; names are matched without regard to case. */
	protected final MultiKeyContainer headersIn = new MultiKeyContainer() {
		protected Object key(Object key) {
			return ((String) key).toLowerCase();
		}
	};
	protected boolean committed;

	/**
	 * Shared with the service; addMetric locks on the array itself, so both indexes must lie
	 * within it.
	 */
	private final long[] metrics;
	private final int inputMetricIndex;
	private final int outputMetricIndex;

	private InputStream in;
	private final Hashtable attributes = new Hashtable();
	private MultiKeyContainer params;
	private Cookie[] cookies;
	private boolean cookiesRead;
	/**
	 * Package-private so RequestWrapper can read it as the request's encoding; null means unset.
	 */
	String requestEncoding;
	private BufferedReader reader;
	/**
	 * The ForwardRequest of this request, set elsewhere in the package; encodeURL takes the
	 * session from it.
	 */
	ForwardRequest request;

	private int status;
	boolean error;
	String message;
	private final MultiKeyContainer headersOut = new MultiKeyContainer();
	private JRunCookieUtils cookiesOut;
	private String contentType;
	private String encoding;
	private Locale locale;
	private PrintWriter writer;

	protected ServletConnection(long[] metrics, int inputMetricIndex, int outputMetricIndex) {
		this.metrics = metrics;
		this.inputMetricIndex = inputMetricIndex;
		this.outputMetricIndex = outputMetricIndex;
	}

	/**
	 * The connection the current worker thread serves, or null.
	 */
	public static ServletConnection getCurrent() {
		Thread t = Thread.currentThread();
		// A thread that is no WorkerThread gives null; the cast assumes a worker's request is a
		// ServletConnection.
		return t instanceof WorkerThread ? (ServletConnection) ((WorkerThread) t).getServletRequest() : null;
	}

	/**
	 * Counts bytes read from or written to the client in the service's metrics.
	 */
	public void addMetric(boolean input, int bytes) {
		synchronized (metrics) {
			metrics[input ? inputMetricIndex : outputMetricIndex] += bytes;
		}
	}

	/**
	 * Starts a new request on this connection: the state of the last one is dropped.
	 */
	protected void readRequest() throws IOException {
		// Response state is cleared as well as request state, since the one object serves as both.
		headersIn.clear();
		attributes.clear();
		params = null;
		cookies = null;
		cookiesRead = false;
		requestEncoding = null;
		reader = null;
		request = null;
		status = SC_OK;
		error = false;
		message = null;
		headersOut.clear();
		cookiesOut = null;
		contentType = null;
		encoding = null;
		locale = null;
		writer = null;
	}

	public abstract void writeStatus(int status, String reason) throws IOException;

	public abstract void writeHeader(String name, String value) throws IOException;

	public abstract ServletOutputStream commit() throws IOException;

	public abstract void close() throws IOException;

	/**
	 * Writes the status line, the headers and the cookies. A response committed before its
	 * request ended, whose length is not known, closes the connection.
	 */
	protected void commitHeaders() throws IOException {
		// Set first so that isCommitted is already true while headers are written, even if writing
		// fails midway.
		committed = true;
		// The reason phrase comes from the resource key status.<code>, e.g. status.404.
		writeStatus(status, RB.getString(ServletConnection.class, "status." + status));
		// The value of setContentType is put in only now, at commit, after any Content-Type set
		// through setHeader.
		if (contentType != null)
			headersOut.put(CONTENT_TYPE, contentType);
		// Without an explicit Connection header the response says close, so the client does not
		// expect more on this connection.
		if (!headersOut.containsKey(CONNECTION))
			headersOut.put(CONNECTION, "close");
		if (cookiesOut != null)
			cookiesOut.addHeadersTo(headersOut);
		for (Enumeration e = headersOut.keys(); e.hasMoreElements();) {
			String name = (String) e.nextElement();
			// All values of a name are written, each as its own header line.
			String[] values = headersOut.getAll(name);
			for (int i = 0; i < values.length; i++)
				writeHeader(name, values[i]);
		}
	}

	protected final String formatDateHeader(long time) {
		return dateFormat.formatDate(time);
	}

	public InputStream getIn() {
		return in;
	}

	public void setInputStream(InputStream in) {
		this.in = in;
	}

	// the request

	public ServletInputStream getInputStream() {
		return (ServletInputStream) in;
	}

	public BufferedReader getReader() throws IOException {
		// Made once per request; later encoding changes do not affect an existing reader.
		if (reader == null)
			reader = new BufferedReader(new InputStreamReader(in, requestEncoding == null ? "ISO-8859-1" : requestEncoding));
		return reader;
	}

	public int getContentLength() {
		try {
			// A missing header (null) or non-number yields -1, caught as a RuntimeException;
			// surrounding spaces are trimmed first.
			return Integer.parseInt(getHeader(CONTENT_LENGTH).trim());
		} catch (RuntimeException e) {
			return -1;
		}
	}

	public long getDateHeader(String name) {
		String value = getHeader(name);
		// A value not in the header date format throws IllegalArgumentException from parseDate.
		return value == null ? -1 : dateFormat.parseDate(value);
	}

	public int getIntHeader(String name) {
		String value = getHeader(name);
		return value == null ? -1 : Integer.parseInt(value);
	}

	/**
	 * Encoding an empty string makes an unknown charset throw UnsupportedEncodingException before
	 * anything is stored.
	 */
	void setRequestEncoding(String enc) throws UnsupportedEncodingException {
		"".getBytes(enc);
		requestEncoding = enc;
	}

	public Enumeration getLocales() {
		Vector v = new Vector();
		v.add(getLocale());
		return v.elements();
	}

	/**
	 * The query's parameters, then those of a form posted in the body.
	 */
	private MultiKeyContainer params() {
		// Built on first use and kept until readRequest; the query's values come before the
		// body's.
		if (params == null) {
			params = new MultiKeyContainer();
			try {
				params.addQueryString(getQueryString(), requestEncoding);
				String type = getHeader(CONTENT_TYPE);
				int length = getContentLength();
				// Only a POST with a positive length and a form-encoded type has its body read;
				// e.g. Content-Length 7 reads exactly 7 bytes, a=1&b=2.
				if ("POST".equals(getMethod()) && length > 0 && type != null
						&& type.startsWith("application/x-www-form-urlencoded")) {
					byte[] body = new byte[length];
					new DataInputStream(in).readFully(body);
					// The bytes are taken as ISO-8859-1, one char per byte, so the encoded text
					// survives for decoding with requestEncoding.
					params.addQueryString(new String(body, "ISO-8859-1"), requestEncoding);
				}
			} catch (IOException e) {
				throw new IllegalStateException(e.toString());
			}
		}
		return params;
	}

	public String getParameter(String name) {
		return (String) params().get(name);
	}

	public String[] getParameterValues(String name) {
		return params().getAll(name);
	}

	public Enumeration getParameterNames() {
		return params().keys();
	}

	public Map getParameterMap() {
		// A fresh map on each call, so changing it does not change the parameters.
		Map map = new HashMap();
		for (Enumeration e = getParameterNames(); e.hasMoreElements();) {
			String name = (String) e.nextElement();
			map.put(name, getParameterValues(name));
		}
		return map;
	}

	public Cookie[] getCookies() {
		if (!cookiesRead) {
			cookies = JRunCookieUtils.getCookies(getHeaders("Cookie"), JRun.getLogger());
			cookiesRead = true;
		}
		return cookies;
	}

	public Object getAttribute(String name) {
		return attributes.get(name);
	}

	public Enumeration getAttributeNames() {
		return attributes.keys();
	}

	public void setAttribute(String name, Object value) {
		if (value == null)
			attributes.remove(name);
		else
			attributes.put(name, value);
	}

	public void removeAttribute(String name) {
		attributes.remove(name);
	}

	public StringBuffer getRequestURL() {
		StringBuffer url = new StringBuffer(getScheme()).append("://").append(getServerName());
		url.append(':').append(getServerPort()).append(getRequestURI());
		return url;
	}

	public String getContextPath() {
		// The connection itself knows no web application: context path is empty and the servlet
		// path is the whole URI.
		return "";
	}

	public String getServletPath() {
		return getRequestURI();
	}

	public String getPathInfo() {
		return null;
	}

	public String getPathTranslated() {
		return null;
	}

	/**
	 * Sessions belong to a web application: the ForwardRequest the engine hands on keeps them.
	 */
	public HttpSession getSession(boolean create) {
		throw new UnsupportedOperationException();
	}

	public HttpSession getSession() {
		return getSession(true);
	}

	public String getRequestedSessionId() {
		return null;
	}

	public boolean isRequestedSessionIdValid() {
		return false;
	}

	public boolean isRequestedSessionIdFromCookie() {
		return false;
	}

	public boolean isRequestedSessionIdFromURL() {
		return false;
	}

	public boolean isRequestedSessionIdFromUrl() {
		return false;
	}

	public Principal getUserPrincipal() {
		return null;
	}

	public boolean isUserInRole(String role) {
		return false;
	}

	public RequestDispatcher getRequestDispatcher(String path) {
		return null;
	}

	public int getRemotePort() {
		return -1;
	}

	public String getLocalName() {
		return getServerName();
	}

	public String getLocalAddr() {
		return getServerName();
	}

	public int getLocalPort() {
		return getServerPort();
	}

	// the response

	public void setStatus(int status) {
		this.status = status;
	}

	public void setStatus(int status, String message) {
		setStatus(status);
	}

	public int getStatus() {
		return status;
	}

	/**
	 * The body, or the web application's error page, is written when the request ends.
	 */
	public void sendError(int status, String message) throws IOException {
		// Clearing the buffer drops body written so far; status and message are kept for the error
		// page.
		resetBuffer();
		this.status = status;
		this.message = message;
		error = true;
	}

	public void sendError(int status) throws IOException {
		sendError(status, null);
	}

	public void sendRedirect(String location) throws IOException {
		resetBuffer();
		if (location.indexOf("://") < 0) {
			String base = getRequestURI();
			if (!location.startsWith("/"))
				location = base.substring(0, base.lastIndexOf('/') + 1) + location;
			StringBuffer url = getRequestURL();
			// The request URI's length is cut from the end of the request URL, leaving scheme,
			// host and port.
			location = url.substring(0, url.length() - base.length()) + location;
		}
		setHeader("Location", location);
		setStatus(SC_MOVED_TEMPORARILY);
	}

	public void setHeader(String name, String value) {
		headersOut.put(name, value);
	}

	public void addHeader(String name, String value) {
		headersOut.add(name, value);
	}

	public void setIntHeader(String name, int value) {
		setHeader(name, Integer.toString(value));
	}

	public void addIntHeader(String name, int value) {
		addHeader(name, Integer.toString(value));
	}

	public void setDateHeader(String name, long date) {
		setHeader(name, formatDateHeader(date));
	}

	public void addDateHeader(String name, long date) {
		addHeader(name, formatDateHeader(date));
	}

	public boolean containsHeader(String name) {
		return headersOut.containsKey(name);
	}

	/**
	 * The cookies of a response are counted from the time its first cookie is added.
	 */
	public void addCookie(Cookie cookie) {
		if (cookiesOut == null)
			cookiesOut = new JRunCookieUtils();
		cookiesOut.add(cookie);
	}

	public void setContentLength(int length) {
		setIntHeader(CONTENT_LENGTH, length);
	}

	public void setContentType(String type) {
		contentType = type;
		// Everything after charset= becomes the response encoding, e.g. text/html; charset=UTF-8
		// gives UTF-8; a type without charset keeps the earlier encoding.
		int i = type == null ? -1 : type.indexOf("charset=");
		if (i >= 0)
			encoding = type.substring(i + 8).trim();
	}

	public String getContentType() {
		return contentType;
	}

	public String getCharacterEncoding() {
		return encoding == null ? "ISO-8859-1" : encoding;
	}

	public void setCharacterEncoding(String encoding) {
		this.encoding = encoding;
	}

	public void setLocale(Locale locale) {
		this.locale = locale;
	}

	public Locale getLocale() {
		return locale == null ? Locale.getDefault() : locale;
	}

	/**
	 * Characters are encoded as they are written, so they keep their order with bytes written to
	 * the output stream.
	 */
	public PrintWriter getWriter() throws IOException {
		if (writer == null) {
			// The encoding is fixed when the writer is made, and an unknown one throws here rather
			// than on the first write; a later setContentType does not change it.
			final String enc = getCharacterEncoding();
			"".getBytes(enc);
			writer = new PrintWriter(new Writer() {
				public void write(char[] c, int off, int len) throws IOException {
					getOutputStream().write(new String(c, off, len).getBytes(enc));
				}

				public void flush() throws IOException {
					getOutputStream().flush();
				}

				// Closing the writer does nothing, leaving the output stream open.
				public void close() {
				}
			});
		}
		return writer;
	}

	public boolean isCommitted() {
		return committed;
	}

	/**
	 * Unlike readRequest, message, locale, attributes and the writer stay.
	 */
	public void reset() {
		resetBuffer();
		headersOut.clear();
		cookiesOut = null;
		status = SC_OK;
		error = false;
		contentType = null;
		encoding = null;
	}

	/**
	 * Puts the id of the request's session into the URL, unless it came in a cookie.
	 */
	public String encodeURL(String url) {
		HttpSession session = request == null ? null : request.getSession(false);
		// A session id that equals the one from the request's cookie needs no rewriting.
		if (session == null || session.getId().equals(request.getWebapp().getSessionService().getCookieSessionID(this)))
			return url;
		// The id goes after the path, before any query or fragment: /a/b?x=1 becomes
		// /a/b;jsessionid=ID?x=1.
		return url.replaceFirst("^[^?#]*", "$0;jsessionid=" + session.getId());
	}

	public String encodeRedirectURL(String url) {
		return encodeURL(url);
	}

	public String encodeUrl(String url) {
		return encodeURL(url);
	}

	public String encodeRedirectUrl(String url) {
		return encodeURL(url);
	}
}
