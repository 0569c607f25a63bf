package jrun.servlet.http;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.ServletOutputStream;

import jrun.servlet.io.ReusableBufferedOutputStream;

/**
 * The body of a response: buffered, and the headers are committed before the first byte goes out.
 */
public class WebOutputStream extends ServletOutputStream {

	final ReusableBufferedOutputStream out;
	private OutputStream socketOut;
	private final WebEndpoint endpoint;
	boolean closed;

	public WebOutputStream(final WebEndpoint endpoint) {
		this.endpoint = endpoint;
		out = new ReusableBufferedOutputStream(new OutputStream() {
			public void write(int b) throws IOException {
				write(new byte[] { (byte) b }, 0, 1);
			}

			public void write(byte[] b, int off, int len) throws IOException {
				endpoint.commit();
				socketOut.write(b, off, len);
				endpoint.addMetric(false, len);
			}

			public void flush() throws IOException {
				endpoint.commit();
				socketOut.flush();
			}
		}, 3000);
	}

	void setOutputStream(OutputStream socketOut) {
		this.socketOut = socketOut;
		out.resetBuffer();
	}

	public void write(int b) throws IOException {
		if (!closed)
			out.write(b);
	}

	public void write(byte[] b, int off, int len) throws IOException {
		if (!closed)
			out.write(b, off, len);
	}

	public void flush() throws IOException {
		if (!closed)
			out.flush();
	}

	/**
	 * Sends the response, with its length when it was not committed yet; what is written to it
	 * later, until the next request, is dropped.
	 */
	public void close() throws IOException {
		if (!endpoint.isCommitted()) {
			if (out.getCount() > 0 || !endpoint.containsHeader("Content-Length"))
				endpoint.setContentLength(out.getCount());
			if (!endpoint.containsHeader("Connection"))
				endpoint.setHeader("Connection", "keep-alive");
		}
		flush();
		closed = true;
	}
}
