package jrun.servlet.file;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Writer;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.Stack;
import java.util.TreeSet;

import javax.servlet.GenericServlet;
import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jrun.servlet.JRunServletConfig;
import jrun.servlet.ServletConnection;
import jrun.servlet.WebApplication;
import jrun.servlet.jrpp.ProxyEndpoint;
import jrun.servlet.metadata.WelcomeFileListMetaData;

import solberel.resource.ResourceByteArrayInputStream;
import solberel.util.RB;

public class FileServlet extends GenericServlet implements Servlet {

	public static final int MAX_LENGTH = 15;
	private char spaces[];
	private Stack formatters = new Stack();
	private WebApplication webapp;
	private List welcomeFiles;

	private boolean browseDirs = true;

	public static final String IF_MODIFIED_SINCE = "If-Modified-Since";
	public static final String LAST_MODIFIED = "Last-Modified";
	public static final String CONTENT_LENGTH = "Content-Length";
	public static final boolean isWindows = File.separatorChar == '\\';
	
	public FileServlet() {
	}

	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		spaces = new char[256];
		for (int i = 0; i < spaces.length; i++)
			spaces[i] = ' ';

		String browseDirsStr = config.getInitParameter("browseDirs");
		// "browseDir" is accepted when "browseDirs" is not set.
		if (browseDirsStr == null)
			browseDirsStr = config.getInitParameter("browseDir");
		if (browseDirsStr != null && !browseDirsStr.equals(""))
			browseDirs = new Boolean(browseDirsStr).booleanValue();
			
		// Welcome files and logging need a JRunServletConfig. Otherwise webapp stays null, which
		// the logging calls check.
		if (config instanceof JRunServletConfig) {
			webapp = ((JRunServletConfig)config).getWebApplication();
			
			WelcomeFileListMetaData wfmd = webapp.getWebAppMetaData().getWelcomeFileList();
			if (wfmd != null) {
				Iterator iterator = wfmd.getWelcomeFiles();
				while (iterator.hasNext()) {
					String welcomeFile = (String)iterator.next();
					if (welcomeFiles == null) {
						welcomeFiles = new ArrayList();
					}
					welcomeFiles.add(welcomeFile);
				}
			}
		}
	}

	/**
	 * this is the main method. It displays directory contents and file contents
	 * to the client depending on the path given
	 *
	 * @param request the servlet request object
	 * @param response the servlet response object
	 * @exception IOException
	 * @exception ServletException
	 */
	
	public void service(ServletRequest request, ServletResponse response) 
		throws IOException, ServletException
	{
		HttpServletRequest req = (HttpServletRequest)request;
		HttpServletResponse res = (HttpServletResponse)response;
		
		// GET and POST are served; HEAD is served without a body.
		String method = req.getMethod().toLowerCase();

		if (!("get".equals(method) || "post".equals(method))) {
			if ("head".equals(method)) {
				res = new NoBodyResponse(res);
			} else {
				res.sendError(res.SC_NOT_IMPLEMENTED);
				return;
			}
		}

		
		// Inside an include, the included path is served, not the outer request path.
		String path = (String) req.getAttribute("javax.servlet.include.request_uri");
		if (path != null) {
			String pi = (String) req.getAttribute("javax.servlet.include.path_info");
			path = (String) req.getAttribute("javax.servlet.include.servlet_path") 
								+ (pi == null ? "" : pi);
		} else {
			String pi = req.getPathInfo();
			path = req.getServletPath() + (pi == null ? "" : pi);
		}


		// Only paths that begin with '/' are resolved.
		if (path == null || path.length() == 0 || path.charAt(0) != '/') {
			res.sendError(res.SC_BAD_REQUEST);
			return;
		}

		// trim trailing and leading multiple slashes
		path = trimDuplicateLeadingAndTrailingSlashes(path);

		// Refuse parent-directory paths and anything under WEB-INF or META-INF
		if (path.indexOf("/../") != -1 || path.endsWith("/..") || 
				path.regionMatches(true, 0, "/WEB-INF/", 0, 9) ||
						path.regionMatches(true, 0, "/META-INF/", 0, 10) ||
						path.equalsIgnoreCase("/WEB-INF") ||
						path.equalsIgnoreCase("/META-INF")) {
			res.sendError(res.SC_FORBIDDEN);
			return;
		}

		URL url = null;
		try {
			url = getServletContext().getResource(path);
		} catch (Exception e) {

			if(webapp != null)
				webapp.getLogger().logError(path, e);
			
			res.sendError(res.SC_BAD_REQUEST);
			return;
		}
		
		// On Windows, a path with a ":" after a dot is treated as not found
		if (url != null) {
			if (isWindows) {
				int dot = path.indexOf(".");
				// A colon anywhere after the first dot makes the resource not found, which ends in
				// the FileNotFoundException below.
				if (dot >= 0 && path.indexOf(':',dot) >= 0) {
					url = null;
				}
			}
		}

		if (url != null) {
			URLConnection urlc = url.openConnection();

			String uri = (String) request.getAttribute("javax.servlet.include.request_uri");
			if (uri == null) {
				uri = req.getRequestURI();
			}
			String contentType = getServletContext().getMimeType(uri);
			res.setContentType(contentType); 

			Integer statusCodeInt = (Integer)req.getAttribute("javax.servlet.error.status_code");
			int statusCode = -1;
			if (statusCodeInt != null)
				statusCode = statusCodeInt.intValue();
			
			long modifiedSince = -1;

			try {
				// A malformed If-Modified-Since is logged and treated as absent (-1).
				modifiedSince = req.getDateHeader(IF_MODIFIED_SINCE);
			} catch (IllegalArgumentException _iae) {
				if (webapp != null)
					webapp.getLogger().logWarning(RB.getString(this, "FileServlet.DateHeaderParseError"), _iae);
			}

			String lastChar = path.substring(path.length()-1);

			// Conditional GET applies only to a direct request, not an error dispatch, and only
			// when the path does not end in a slash or backslash.
			if (modifiedSince >= 0 && statusCode == -1 && "\\/".indexOf(lastChar) == -1) {
				long resourceModified = urlc.getLastModified();
				// HTTP dates carry whole seconds, so the milliseconds are dropped before
				// comparing: 1234567 ms becomes 1234000 ms and then matches a header value of
				// 1234000.
				resourceModified -= (resourceModified%1000L);
				// A modification time of 0 means unknown, so it never produces a 304.
				if (resourceModified > 0 && resourceModified <= modifiedSince) {
					res.setStatus(res.SC_NOT_MODIFIED);
					return;
				}
			}
		
			InputStream is = urlc.getInputStream();
			if (is != null) {

				// The stream opened, but a path ending in a backslash, slash, dot or space is
				// rejected with 400.
				if ("\\/. ".indexOf(lastChar) >= 0) {
					// ignore weird request if path ends with one of the above chars
					is.close();
					res.sendError(res.SC_BAD_REQUEST);
					return;
				}

				// Behind the proxy connector, MSIE and Win32 clients get no
				// Last-Modified and Content-Length headers.
				boolean beAWebServer = true;
				if (ServletConnection.getCurrent() instanceof ProxyEndpoint) {
					String userAgent = req.getHeader("User-Agent");
					if (userAgent != null) {
						// Both headers are left out when the client sends "; MSIE" or "; Win32".
						beAWebServer = userAgent.indexOf("; MSIE")   == -1;
						beAWebServer = beAWebServer && userAgent.indexOf("; Win32") == -1;
					}
				}

				// We need content-length here in our handling of some resources
				int contentLen = urlc.getContentLength();
				
				if (beAWebServer) {
					// An error dispatch gets no Last-Modified header.
					if (req.getAttribute("javax.servlet.error.status_code") == null) {
						res.setDateHeader(LAST_MODIFIED, urlc.getLastModified());
					}
					res.setHeader(CONTENT_LENGTH, Long.toString(contentLen));
				}

				try {
					pipeData(is, res.getOutputStream(), urlc, contentLen);
				} catch (IllegalStateException ise) {    // getWriter called
					if (contentType != null && contentType.startsWith("text")) {
						pipeData(is, res.getWriter(), urlc, contentLen);
					} else {
						throw ise;
					}
				} finally {
					is.close();
				}

			} else {
				// must be a directory
				if (!path.endsWith("/")) {
					// directory path must be redirected to include / in path
					res.sendRedirect(req.getContextPath()+path+'/');
					return;
				} else if (welcomeFiles != null) {
					for (int i=0; i<welcomeFiles.size(); i++) {

						String name = ((String)welcomeFiles.get(i)).trim();

						if (name.length() == 0)
							continue;
						
						// Names ending in a slash or backslash are skipped.
						if (name.endsWith("/") || name.endsWith("\\"))
							continue;

						String welcomeFile = path;
						
						if (!path.endsWith("/"))
							welcomeFile += "/";
						
						welcomeFile += name;

						RequestDispatcher rd = getServletConfig().getServletContext().getRequestDispatcher(welcomeFile);
						if (rd != null) {
							try {
								rd.forward(req, res);
							} catch (FileNotFoundException e1) {
								// A missing welcome file resets the response and moves on to the
								// next name.
								res.reset();
								continue;
							} catch (ServletException e2) {
								throw e2;
							} catch (IOException e3) {
								throw e3;
							}
							return;
						} else {
							res.reset();
						}
					}
				}

				// No welcome file was served, so either a listing or 403 is sent.
				if (!browseDirs) {
					res.sendError(res.SC_FORBIDDEN);
				} else {
					processDirectory(res, path);
				}
			}
		} else {
			throw new FileNotFoundException(req.getContextPath()+path);
		}
	}


	private void processDirectory(HttpServletResponse res, String path) throws IOException {
		Set s = getServletContext().getResourcePaths(path);

		res.setContentType("text/html; charset=utf-8");
		format(path, s, res.getWriter());
	}

	
	private Stack pipeByteBufferCache = new Stack();
	
	private int pipeData(InputStream is, Writer out, URLConnection urlc, int size) 
		throws IOException 
	{
		char[] buf = getCharPipeBuffer();
		InputStreamReader isr = new InputStreamReader(is);

		try {

			long numRead = 0;
			long totalRead = 0;
			
			while (true) {
				numRead = isr.read(buf);

				if (numRead == -1) break;
				totalRead += numRead;

				out.write(buf, 0, (int) numRead);
				if (totalRead == size) break;
			}

		} finally {
			isr.close();
		}
		
		// The buffer goes back to the cache only when copying finishes without an exception;
		// otherwise it is dropped.
		putCharPipeBuffer(buf);
		// Returns the size passed in, not the number of characters copied.
		return size;
	}

	/**
	 * Funnel data from the input stream into the output stream, using a
	 * buffer taken from a cache of reusable buffers.
	 *
	 * @param is the input stream
	 * @param out the output stream
	 * @param urlc the connection the input stream came from
	 * @param contentLength the number of bytes to copy, or -1 to copy until end of stream
	 * @return the content length, or the array length for resource byte arrays
	 * @exception IOException
	 */
	private int pipeData(InputStream is, OutputStream out, URLConnection urlc, int contentLength)
		throws IOException
	{
		int size = contentLength;

		// A resource byte array is written in one call, its own length is used as the size, and no
		// pooled buffer is taken.
		if (is instanceof ResourceByteArrayInputStream) {
			byte[] buf = ((ResourceByteArrayInputStream) is).getByteArray();
			size = buf.length;
			out.write(buf, 0, size);
			return size;
		}

		byte[] buf = getBytePipeBuffer();

		long numRead = 0;
		long totalRead = 0;
		
		while (true) {
			numRead = is.read(buf);

			if (numRead == -1) break;
			totalRead += numRead;
			
			out.write(buf, 0, (int) numRead);
			// A size of -1 never equals the running total, so the copy then runs to end of stream.
			if (totalRead == size) break;
		}

		putBytePipeBuffer(buf);
		return size;
	}

	private byte[] getBytePipeBuffer() {
		byte[] buf = null;
		try {
			buf = (byte[]) pipeByteBufferCache.pop();
		} catch (Exception e) {
		}
		// Popping an empty stack throws; that is swallowed and a new 8096-byte buffer is
		// allocated. Stack is synchronized, and a popped buffer belongs to one caller until pushed
		// back.
		if (buf == null) buf = new byte[8096];
		return buf;
	}

	private void putBytePipeBuffer(byte[] buf) {
		pipeByteBufferCache.push(buf);
	}

	
	private Stack pipeCharBufferCache = new Stack();
	
	private char[] getCharPipeBuffer() {
		char[] buf = null;
		try {
			buf = (char[]) pipeCharBufferCache.pop();
		} catch (Exception e) {
		}
		if (buf == null) buf = new char[8096];
		return buf;
	}

	private void putCharPipeBuffer(char[] buf) {
		pipeCharBufferCache.push(buf);
	}
	

	/**
	 * Builds the output for a directory listing.
	 *
	 * @param path the path of the directory whose listing is to be shown
	 * @param set the resource paths contained in the directory
	 * @param out the writer the listing is written to
	 * @exception IOException
	 */
	public void format(String path, Set set, PrintWriter out)
		throws IOException
	{
		SimpleDateFormat formatter = getFormatter();

		out.print("<html>\r\n");
		out.print("<head>\r\n");
		out.print("<title>"); out.print(RB.getString(this, "FileServlet.Title", escapeHtml(path))); out.print("</title>");
		out.print("</head>");
		out.print("<body bgcolor=\"#ffffff\">\r\n");
		out.print("<h1>");
		out.print(RB.getString(this, "FileServlet.Heading", escapeHtml(path)));
		out.print("</h1>");
		out.print("<br><hr><pre>");

		// Sort the listing unless the set is already sorted.
		SortedSet sortedSet = null;
		// A TreeSet orders names in natural String order. The first pass fills it and also finds
		// the longest name.
		if (!(set instanceof SortedSet)) {
			sortedSet = new TreeSet();
		}
		
		int longest = 0;
		Iterator iterator = set.iterator();
		
		while (iterator.hasNext()) {
			String name = (String) iterator.next();

			if (sortedSet != null) {
				sortedSet.add(name);
			}

			if (name.length() > longest) longest = name.length();
		}
		if (sortedSet != null) {
			set = sortedSet;
		}

		// Trim out the ROOT... and the leading / can get confusing
		// if we're root and we do ../ in links to go up another level
		if (path.endsWith("/")) {
			// With a trailing slash the links stay relative to the current directory. Otherwise
			// each link is prefixed with the last path segment.
			path = "";
		} else {
			int i = path.lastIndexOf('/');
			if (i != -1) {
				path = path.substring(i+1);
			}
		}
			
		iterator = set.iterator();
		
		while (iterator.hasNext()) {
			String name = (String) iterator.next();

			String lowername = name.toLowerCase();

			// don't list any web-inf stuff
			if (lowername.equals("web-inf") || 
					lowername.equals("web-inf/") || 
					lowername.equals("/web-inf") ||
						lowername.equals("/web-inf/")) {

				continue;
			}

			URLConnection urlc = null;
			try {
				// If the resource cannot be opened, urlc stays null. The entry then shows a length
				// of 0 and no date.
				urlc = getServletContext().getResource(name).openConnection();
			} catch (java.lang.Exception e) {}

			// create the directory relative link
			int slash = name.lastIndexOf('/');

			if (name.endsWith("/"))
				slash = name.substring(0, name.length()-2).lastIndexOf('/');
			
			name = name.substring(slash + 1);

			StringBuffer href = new StringBuffer(path.length() + name.length() + 3);
			if (path.length() > 0)
				href.append(path).append('/');

			href.append(name);

			out.print("<a href=\"");
			out.print(escapeHtml(href.toString()));
			out.print("\">");
			out.print(escapeHtml(name));
			out.print("</a>");

			// longest was measured on full resource paths, before names were shortened, so the
			// column width includes the stripped prefix.
			out.print(getPad(longest - name.length()));
			
			int len = 0;
			if (urlc != null) {
				len = urlc.getContentLength();
			}

			String length;
			// A content length of -1 is shown as a directory. The pad of MAX_LENGTH-3 right-aligns
			// the three visible letters of "dir" in the 15-column field.
			if (len == -1) {
				length = getPad(MAX_LENGTH-3) + "<i>dir</i>";
			} else {
				length = String.valueOf(len);
				length = getPad(MAX_LENGTH - length.length()) + length;
			}
			out.print(length);
			
			long time = -1;
			if (urlc != null) {
				time = urlc.getLastModified();
			}
			
			// If we have the time, print the modification date
			if (time >= 0) {
				out.print("   ");
				out.print(formatter.format(new Date(time)));
			}
			
			out.print("\r\n");
		}

		putFormatter(formatter);
		out.print("</pre><hr></html>");
	}

	// Escapes characters that are special in HTML text and attribute values.
	private static String escapeHtml(String s) {
		if (s == null)
			return null;
		StringBuffer sb = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '&': sb.append("&amp;"); break;
			case '"': sb.append("&quot;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	
	/**
	 * Returns a string with a given size of space padding
	 *
	 * @param n the number of spaces to return
	 * @return a string of empty spaces.
	 */
	protected String getPad(int n) {
		if (n <= 0) 
			return "";
		else if (n >= spaces.length) 
			n = spaces.length - 1;
		
		return new String(spaces, 0, n);
	}

	
	protected SimpleDateFormat getFormatter() {
		SimpleDateFormat f = null;
		try {
			f = (SimpleDateFormat) formatters.pop();
		} catch (Exception e) {
			// The stack is empty, so a new formatter is made. Each formatter is pushed back at the
			// end of format, so one is never used by two listings at once.
			f = new SimpleDateFormat("MM/dd/yy hh:mm a");
		}
		return f;
	}

	protected void putFormatter(SimpleDateFormat f) {
		formatters.push(f);
	}


	private String trimDuplicateLeadingAndTrailingSlashes(String path) {

		// convert windows slashes to forward slashes
		path = path.replace('\\', '/');	

		// a request of "foo.html////" will become "foo.html/"

		while (path.startsWith("//") || path.startsWith("/./"))
			path = path.substring(path.startsWith("//") ? 1 : 2);
		
		// Example: "foo.html////" becomes "foo.html/".
		while (path.endsWith("//"))
			path = path.substring(0,path.length()-1);
		
		// This runs before the parent-directory check in service, so "/a/..." becomes "/a/.." and
		// is refused there.
		while (path.endsWith("..."))
			path = path.substring(0,path.length()-1);

		return path;
	}

	
}// end of Class FileServlet
