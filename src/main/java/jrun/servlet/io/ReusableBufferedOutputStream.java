package jrun.servlet.io;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A buffered stream whose underlying stream, buffer size and buffered bytes can be changed between
 * uses.
 */
public class ReusableBufferedOutputStream extends OutputStream {

	private static final byte[] CRLF = { '\r', '\n' };

	private OutputStream out;
	private byte[] buf;
	private int count;

	public ReusableBufferedOutputStream(OutputStream out, int size) {
		this.out = out;
		buf = new byte[size];
	}

	public void setOutputStream(OutputStream out) {
		this.out = out;
		count = 0;
	}

	/**
	 * Keeps the bytes already buffered; the buffer never shrinks below them.
	 */
	public void setBufferSize(int size) {
		if (size != buf.length && size >= count) {
			byte[] b = new byte[size];
			System.arraycopy(buf, 0, b, 0, count);
			buf = b;
		}
	}

	public int getBufferSize() {
		return buf.length;
	}

	public void resetBuffer() {
		count = 0;
	}

	/**
	 * The number of bytes buffered and not yet written.
	 */
	public int getCount() {
		return count;
	}

	public void write(int b) throws IOException {
		if (count == buf.length)
			flushBuffer();
		buf[count++] = (byte) b;
	}

	public void write(byte[] b, int off, int len) throws IOException {
		if (len > buf.length - count)
			flushBuffer();
		if (len >= buf.length) {
			out.write(b, off, len);
		} else {
			System.arraycopy(b, off, buf, count, len);
			count += len;
		}
	}

	public void print(String s) throws IOException {
		write(s.getBytes("ISO-8859-1"));
	}

	public void println(String s) throws IOException {
		print(s);
		write(CRLF);
	}

	private void flushBuffer() throws IOException {
		if (count > 0)
			out.write(buf, 0, count);
		count = 0;
	}

	public void flush() throws IOException {
		flushBuffer();
		out.flush();
	}
}
