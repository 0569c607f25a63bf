/*
 * Serves one HTTP connection for the web service: it reads and parses the request line and headers
 * from the socket, exposes them through the ServletConnection accessors, and writes an HTTP/1.0
 * status line and headers before the body stream is used. An endpoint is reused. setSocket binds
 * its streams to a new socket, readRequest parses the next request, and close drains any unread
 * body and keeps the socket only while keep-alive is still on. Keep-alive starts from setKeepalive
 * and is dropped by a request without Connection: Keep-alive or by a response Connection header
 * saying otherwise.
 */
package jrun.servlet.http;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Enumeration;

import javax.servlet.ServletOutputStream;

import jrun.servlet.JRunResponse;
import jrun.servlet.ServletConnection;
import jrun.servlet.io.ReusableBufferedOutputStream;

import solberel.logger.Logger;
import solberel.util.Cache;
import solberel.util.MultiKeyContainer;
import solberel.util.ObjectArrayEnumeration;
import solberel.util.RB;

public class WebEndpoint
extends ServletConnection
implements Runnable {

	/**
	 * Socket read timeout in milliseconds while waiting for the first header bytes on a plain
	 * socket; it is short so readRequest wakes up often to check its deadline and the thread's
	 * interrupt flag.
	 */
	private static final int INITIAL_TIMEOUT = 1000;

	private Socket socket;
	public static final String serverDesc = "JRun Web Server";

	boolean haveRequest;
	private String uri;
	private String query;
	private String method;
	private String protocol;
	private boolean keepAlive;
	private final WebService ws;
	private final WebInputStream webIn;
	private final WebOutputStream webOut;
	private final ReusableBufferedOutputStream headerStream;
	private static final byte[] HTTP10 = "HTTP/1.0 ".getBytes();
	private static final byte[] COLON = ": ".getBytes();
	private String serverName;
	/**
	 * Raw request line and header bytes; it starts at 500 bytes and readHeader doubles it whenever
	 * a header block does not fit.
	 */
	private byte[] header;
	private int headerRead; // bytes of a header whose read timed out, kept for the retry
	private final Logger logger;
	private final int timeout;

	/**
	 * Maps a request path to a file path through the longest matching prefix in ws.vpaths and the
	 * rpaths entry at the same index, then canonicalizes the result. With vpaths "/" and "/docs"
	 * mapped to "/www" and "/d", "/docs/a.html" becomes "/d/a.html". It returns null when no
	 * prefix matches and the path before canonicalization when that step fails. Results are cached
	 * per request path.
	 */
	private final Cache realpathCache = new Cache(50) {
		protected Object fetch(Object pathObject) {
			String path = (String) pathObject;
			int lastLength = 0;
			String realPath = null;
			for(int i = 0; i < ws.vpaths.size(); i++) {
				String prefix = (String) ws.vpaths.elementAt(i);
				if(prefix.length() > lastLength && path.startsWith(prefix)) {
					lastLength = prefix.length();
					realPath = (String) ws.rpaths.elementAt(i) + path.substring(lastLength);
				}
			}

			if(realPath != null) {
				try {
					return new File(realPath).getCanonicalPath();
				} catch(IOException e) {
					if(ws.getLogger().isErrorEnabled()) {
						ws.getLogger().logError(realPath, e);
					}
				}
			}
			return realPath;
		}
	};

	public WebEndpoint(WebService ws, int timeout) throws IOException {
		super(ws.getMetrics(), ws.getInputMetricIndex(), ws.getOutputMetricIndex());

		this.ws = ws;
		logger = ws.getLogger();

		webIn = new WebInputStream(this);
		super.setInputStream(webIn);
		webOut = new WebOutputStream(this);
		header = new byte[500];
		this.timeout = timeout;
		headerStream = new ReusableBufferedOutputStream(null, 1500);
	}

	final void setKeepalive(boolean useit) {
		keepAlive = useit;
	}

	final boolean getKeepalive() {
		return keepAlive;
	}

	/**
	 * Must be given a connected socket before readRequest. It rebinds all three streams and resets
	 * the per-request flags, including leftover header bytes from an interrupted read, so a reused
	 * endpoint starts clean.
	 */
	final void setSocket(Socket socket) throws IOException {
		this.socket = socket;
		OutputStream socketOut = socket.getOutputStream();
		headerStream.setOutputStream(socketOut);
		webOut.setOutputStream(socketOut);
		webIn.setInputStream(socket.getInputStream());
		headerRead = 0;
		haveRequest = false;
		committed = false;
	}

	final Socket getSocket() {
		return socket;
	}

	protected final void readRequest() throws IOException {
		// Order matters: base per-request state is cleared first, and the cached server name is
		// dropped because the Host header may differ. The input stream is reset and reinstalled
		// before the header block is parsed.
		super.readRequest();
		serverName = null;
		webIn.reset();
		setInputStream(webIn);
		readRequest(headersIn);
		// Keep-alive survives only if it was already on and the client sent Connection: Keep-alive
		// in any letter case; a request without that header closes the connection.
		if(keepAlive && !"Keep-alive".equalsIgnoreCase(getHeader("Connection"))) {
			keepAlive = false;
		}
		// A missing or negative length becomes a body limit of 0 on webIn.
		int contentLength = getContentLength();
		if(contentLength > 0) {
			webIn.setContentLength(contentLength);
		} else {
			webIn.setContentLength(0);
		}
		haveRequest = true;
		// The response buffer is set to 3000 bytes for each request; this requires committed to be
		// false, which setSocket and close ensure.
		setBufferSize(3000);
	}

	public final String getRealPath(String path) {
		// A null path is looked up as "/".
		return (String) realpathCache.get(path == null ? "/" : path);
	}

	public final void closeInputStream() throws IOException {
		webIn.readRemaining();
	}

	/**
	 * Any unread body is drained so that a kept-alive connection starts the next request at its
	 * request line. If draining fails, keep-alive is turned off, and the return still runs the
	 * finally block, which closes the socket and sets it to null; swapRunnable sees that null
	 * socket and parks the endpoint.
	 */
	public final void close() throws IOException {
		try {
			if(getContentLength() > 0) {
				webIn.readRemaining();
			}
		}
		catch (IOException ioe) {
			keepAlive = false;
			return;
		}
		finally {
			if(!keepAlive) {
				if(socket != null) {
					socket.close();
				}
				socket = null;
			}
			haveRequest = false;
			committed = false;
		}
	}

	public final String getServerName() {
		if(serverName == null) {
			// Uses the Host header with any port removed, so "host:8080" gives "host"; without
			// Host it falls back to the local address's host name. The value is cached until the
			// next readRequest.
			String host = (String) headersIn.get("host");
			if(host != null) {
			        //get rid of port part so just use host name
				int n = host.indexOf(':');
				if (n < 0)
				    serverName = host;
				else
				    serverName = host.substring(0, n);
			} else {
				serverName = socket.getLocalAddress().getHostName();
			}
		}
		return serverName;
	}

	public final int getServerPort() {
		return socket.getLocalPort();
	}

	public final String getRemoteAddr() {
		return socket.getInetAddress().getHostAddress();
	}

	public final String getRemoteHost() {
		return socket.getInetAddress().getHostName();
	}

	public boolean isSecure() {
		return false;
	}

	/*
	 * read in the header into the buffer
	 * and return it as a String with leading whitespace trimmed.
	 * The InputStream must support marks.
	 */
	private String readHeader() throws IOException {
		InputStream in = getIn();
		boolean eol = false;
		int actual = 0; // number of bytes read in one read of the stream
		int pos = 0; // index into header where next char will be read
		int end = headerRead; // last occupied entry in header (where next read goes)
		int lastmark = 0; // last mark position for InputStream
		headerRead = 0;

		// Scans byte by byte, skipping CR, and stops after two LFs in a row, which is the blank
		// line ending the header block; "GET / HTTP/1.0\r\n\r\n" stops with pos 18, just past the
		// last LF. A new read happens only after every buffered byte has been scanned.
		for(;;) {
			if(pos == end) {
				// Doubling keeps the bytes already read, so a 700-byte header block grows the
				// buffer from 500 to 1000 before the second read.
				if(end >= header.length) {
					byte[] newbuf = new byte[header.length << 1];
					System.arraycopy(header, 0, newbuf, 0, end);
					header = newbuf;
				}
				// The mark sits at the stream position that matches header index pos, limited to
				// the bytes this read can return, so bytes read past the blank line can be pushed
				// back.
				in.mark(header.length - end);
				lastmark = pos; // reset for the new mark
				try {
					actual = in.read(header, end, header.length - end);
				} catch(InterruptedIOException iex) {
					// Bytes already read are kept in headerRead, so readRequest's retry rescans
					// them from index 0 instead of losing them.
					headerRead = end;
					throw iex;
				}
				if(actual == -1) {
					// At end of stream the block is accepted only if it ends at a line end; an
					// empty stream yields an empty string, which readRequest rejects as having no
					// method.
					if(pos > 0 && header[pos - 1] != '\n') {
						throw new EOFException(); // cut off inside a line
					}
					break;
				}
				end += actual;
			}
			if(header[pos] == '\r') {
				pos++;
			} else if(header[pos++] == '\n') {
				if(eol) {
					break;
				}
				eol = true;
			} else {
				eol = false;
			}
		}
		// Example: the mark was set at index 0, a read returned 120 bytes and the blank line ended
		// at 100; reset goes back to the mark and skip(100) leaves the 20 body bytes unread for
		// the body stream.
		if(pos < end) { // we read more than needed. back up!
			in.reset();
			in.skip(pos - lastmark); // skip the right number of bytes!
		}
		webIn.setHeaderLength(pos);

		// now trim leading whitespace off start
		int start = 0;
		while(start < pos && Character.isWhitespace((char)header[start])) {
			start++;
		}
		// The constructor taking a high byte of 0 maps each byte to the char of the same value
		// from 0 to 255, so bytes above 127 come out as ISO-8859-1 characters.
		return new String(header, 0, start, pos - start);
	}

	public final String getHeader(String h) {
		String s = (String) headersIn.get(h);
		// Falls back for CGI-style names: "HTTP_USER_AGENT" loses its http_ prefix (in any case)
		// and is looked up again as "USER-AGENT".
		if(s == null && h.indexOf('_') != -1) {
			if(h.regionMatches(true, 0, "http_", 0, 5)) {
				h = h.substring(5);
			}
			s = (String) headersIn.get(h.replace('_', '-'));
		}
		return s;
	}

	public final Enumeration getHeaderNames() {
		return headersIn.keys();
	}

	public final Enumeration getHeaders(String key) {
		String[] array = headersIn.getAll(key);
		if(array != null) {
			return new ObjectArrayEnumeration(array);
		}

		return new ObjectArrayEnumeration(new String[0]);
	}

	final void readRequest(MultiKeyContainer headersIn) throws IOException {
		int i, j = 0;

		long now = System.currentTimeMillis();
		long expire = now + timeout;
		String header = null;
		int contentLength = -1;

		if(isSecure()) {
			// for SSL, the timeout is done in the read itself
			socket.setSoTimeout(0);
		} else {
			// set a really short timeout so we can check the queue
			socket.setSoTimeout(INITIAL_TIMEOUT);
		}

		// Retries readHeader after each read timeout until timeout milliseconds have passed since
		// entry or the thread is interrupted; only then is the timeout rethrown. The full timeout
		// is set again once a header block arrives.
		do {
			try {
				// read the header
				header = readHeader();
			} catch(InterruptedIOException iex) {
				now = System.currentTimeMillis();
				if(now >= expire || Thread.currentThread().isInterrupted()) {
					throw iex;
				}
			}
		} while(header == null);
		socket.setSoTimeout(timeout);

		// get method from string
		i = header.indexOf(' ');
		if(i == -1) {
			throw new IOException(RB.getString(this, "WebEndpoint.NoMethodFound"));
		}
		// For "GET /a?b=1 HTTP/1.0\r\n" this gives method GET; the steps below give uri "/a?b=1"
		// and protocol "HTTP/1.0", and the query is split off at the end.
		method = header.substring(j, i);

		// get uri from string
		i = header.indexOf(' ', j = i + 1);
		if(i == -1) {
			throw new IOException(RB.getString(this, "WebEndpoint.NoURIFound"));
		}
		uri = header.substring(j, i);

		// get protocol from string
		i = header.indexOf('\n', j = i + 1);
		// A CR before the LF is dropped from the protocol.
		if(header.charAt(i - 1) == '\r') {
			protocol = header.substring(j, i - 1);
		} else {
			protocol = header.substring(j, i);
		}

		// find all the name: value headers
		while(true) {
			// Each header line is split at the first colon found from the start of the next line,
			// and one space after the colon is skipped, so "Host: h" gives name "Host" and value
			// "h". Parsing ends when no colon remains in the rest of the block.
			i = header.indexOf(':', j = i + 1);
			if(i != -1) {
				String name = header.substring(j, i);
				String value = null;
				int skip = 1;

				if(header.charAt(i + 1) == ' ') {
					skip++;
				}

				i = header.indexOf('\n', j = i + skip);
				if(header.charAt(i - 1) == '\r') {
					value = header.substring(j, i - 1);
				} else {
					value = header.substring(j, i);
				}
				headersIn.add(name, value);
			} else {
				break;
			}
		}

		// get query string out of uri
		i = uri.indexOf("?");
		// "/a?b=1" gives query "b=1" and uri "/a"; without a '?' the query is null.
		if(i != -1) {
			query = uri.substring(i + 1);
			uri = uri.substring(0, i);
		} else {
			query = null;
		}
	}

	public final String getRequestURI() {
		return uri;
	}

	public final String getQueryString() {
		return query;
	}

	public final String getMethod() {
		return method;
	}

	public final String getProtocol() {
		return protocol;
	}

	public String getScheme() {
		return "http";
	}

	public final String getAuthType() {
		return null;
	}

	public final String getRemoteUser() {
		return null;
	}

	// raw streams for sending headers
	public final void writeStatus(int status, String reason) throws IOException {
		// The status line always says HTTP/1.0, whatever protocol the request used. Status 200 is
		// written as a fixed string; other codes are printed in decimal followed by a space, then
		// come the reason phrase and a line end.
		headerStream.write(HTTP10);
		if(status == SC_OK) {
			headerStream.print("200 ");
		} else {
			headerStream.print(Integer.toString(status, 10));
			headerStream.write(' ');
		}
		headerStream.println(reason);
	}

	public final void writeHeader(String h, String v) throws IOException {
		// The identity test is a quick check for the literal before the case-insensitive compare.
		// Any Connection value other than keep-alive turns keep-alive off, and once it is off the
		// header is always sent as close.
		if(h == "Connection" || h.equalsIgnoreCase("Connection")) {
			if(!v.equalsIgnoreCase("keep-alive")) {
				keepAlive = false;
			}
			if(!keepAlive) {
				v = "close";
			}
		}

		headerStream.print(h);
		headerStream.write(COLON);
		headerStream.println(v);
	}

	public final ServletOutputStream commit() throws IOException {
		// Adds the Server and Date headers and writes the headers through the base class. The
		// blank line then ends the header block, and the flush puts it on the socket before any
		// body bytes. The body stream is returned whether or not this call committed.
		if(!committed) {
			setHeader("Server", serverDesc);
			setHeader("Date", formatDateHeader(System.currentTimeMillis()));
			super.commitHeaders();
			headerStream.println("");
			headerStream.flush();
		}
		return webOut;
	}

	public ServletOutputStream getOutputStream() throws IOException {
		return webOut;
	}

	public void flushBuffer() throws IOException {
		webOut.flush();
	}

	public void setBufferSize(int size) {
		// Buffer size and contents can change only before the headers are committed; resetBuffer
		// keeps the same rule.
		if(committed) {
			throw new IllegalStateException(RB.getString(JRunResponse.class, "JRunResponse.Committed"));
		}

		webOut.out.setBufferSize(size);
	}

	public int getBufferSize() {
		return webOut.out.getBufferSize();
	}

	public void resetBuffer() {
		if(committed) {
			throw new IllegalStateException(RB.getString(JRunResponse.class, "JRunResponse.Committed"));
		}
		webOut.out.resetBuffer();
	}

	public final void run() {
		throw new IllegalStateException("WebEndpoint.run() should never be called");
	}
}
