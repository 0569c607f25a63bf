/*
 * Wraps a response so that writes through its output stream or writer are discarded while headers
 * and status still reach the wrapped response.
 */
package jrun.servlet.file;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * The response to a HEAD request: headers as for GET, the body dropped.
 */
public class NoBodyResponse extends HttpServletResponseWrapper {

	/**
	 * One stream per response; both write methods drop the bytes.
	 */
	private final ServletOutputStream out = new ServletOutputStream() {
		public void write(int b) {
		}

		public void write(byte[] b, int off, int len) {
		}
	};

	public NoBodyResponse(HttpServletResponse response) {
		super(response);
	}

	public ServletOutputStream getOutputStream() throws IOException {
		return out;
	}

	public PrintWriter getWriter() throws IOException {
		return new PrintWriter(out);
	}
}
