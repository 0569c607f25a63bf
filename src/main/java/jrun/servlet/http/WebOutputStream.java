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

	public WebOutputStream(final WebEndpoint endpoint) {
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
		out.write(b);
	}

	public void write(byte[] b, int off, int len) throws IOException {
		out.write(b, off, len);
	}

	public void flush() throws IOException {
		out.flush();
	}
}
