package jrun.servlet.http;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ServletInputStream;

import jrun.servlet.ServletConnection;

/**
 * The client's stream, buffered: the header is read up to a mark and reset to the end of the
 * header, then the body gives at most the request's content length. reset() goes back to the
 * mark while one is set; without a mark it starts a new request, the length unlimited.
 */
public class WebInputStream extends ServletInputStream {

	private final ServletConnection connection;
	private InputStream in;
	private byte[] buf = new byte[4096];
	private int pos;
	private int count;
	private int mark = -1;
	private int remaining = -1;

	public WebInputStream(ServletConnection connection) {
		this.connection = connection;
	}

	public void setInputStream(InputStream in) {
		this.in = in;
		pos = count = 0;
		mark = -1;
		remaining = -1;
	}

	public boolean markSupported() {
		return true;
	}

	public void mark(int limit) {
		if (pos == count)
			pos = count = 0;
		if (limit > buf.length - pos) {
			byte[] b = new byte[pos + limit];
			System.arraycopy(buf, 0, b, 0, count);
			buf = b;
		}
		mark = pos;
	}

	public void reset() {
		if (mark >= 0)
			pos = mark;
		else
			remaining = -1;
		mark = -1;
	}

	/**
	 * The header has been read: the mark is dropped.
	 */
	public void setHeaderLength(int length) {
		mark = -1;
	}

	public void setContentLength(int length) {
		remaining = length;
	}

	private boolean fill() throws IOException {
		if (mark < 0)
			pos = count = 0;
		int n = in.read(buf, count, buf.length - count);
		if (n <= 0)
			return false;
		count += n;
		connection.addMetric(true, n);
		return true;
	}

	public int read() throws IOException {
		byte[] b = new byte[1];
		return read(b, 0, 1) < 0 ? -1 : b[0] & 0xff;
	}

	public int read(byte[] b, int off, int len) throws IOException {
		if (remaining == 0 || (pos >= count && !fill()))
			return -1;
		int n = Math.min(len, count - pos);
		if (remaining > 0)
			n = Math.min(n, remaining);
		System.arraycopy(buf, pos, b, off, n);
		pos += n;
		if (remaining > 0)
			remaining -= n;
		return n;
	}

	public long skip(long n) {
		int k = (int) Math.min(n, count - pos);
		pos += k;
		return k;
	}

	public int available() {
		return count - pos;
	}

	/**
	 * Reads what is left of the body, so that the next request starts after it.
	 */
	public void readRemaining() throws IOException {
		byte[] b = new byte[512];
		while (remaining > 0 && read(b, 0, b.length) >= 0) {
		}
	}
}
