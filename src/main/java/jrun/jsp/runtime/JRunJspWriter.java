/*
 * Buffers a page's output in a fixed char array and passes it to the response's writer, which it
 * requests only the first time characters are written out or a flush is asked for. All print and
 * println forms turn their value into text and funnel it into write(char[], int, int), the only
 * method that fills the buffer. flushBuffer and flush empty it, and the flushed flag then makes
 * clear refuse to discard output that has already left.
 */
package jrun.jsp.runtime;

import java.io.IOException;
import java.io.Writer;

import javax.servlet.ServletResponse;
import javax.servlet.jsp.JspWriter;

import solberel.util.RB;

/**
 * The writer a page context gives a page: buffers bufferSize characters before they go to the
 * response's writer, which it asks for only when something is written out.
 */
public class JRunJspWriter extends JspWriter
{
    private static final String LINE_SEPARATOR = System.getProperty("line.separator");

    private ServletResponse response;
    private Writer          out;
    private char[]          buffer;
    private int             count;
    /**
     * Set once any characters reach the response writer or flush runs, and never reset, so clear
     * fails for the rest of this writer's life.
     */
    private boolean         flushed;

    public JRunJspWriter(ServletResponse response, int bufferSize, boolean autoFlush)
    {
        super(bufferSize, autoFlush);
        this.response = response;
        buffer = new char[bufferSize];
    }

    public void write(char[] chars, int off, int len) throws IOException
    {
        // Copies in chunks of whatever room is left. For example, bufferSize 8 with autoFlush and
        // 20 chars copies 8, flushes, copies 8, flushes, and leaves 4 buffered. Without autoFlush
        // the first full buffer throws, keeping the 8 chars already copied.
        while (len > 0) {
            if (count == bufferSize) {
                if (!autoFlush && bufferSize > 0) {
                    throw new IOException(RB.getString(this, "JRunJspWriter.overflow"));
                }
                flushBuffer();
            }
            int n = Math.min(len, bufferSize - count);
            // Only reached when bufferSize is 0: the empty buffer was just flushed, so the text
            // goes straight to the response writer.
            if (n == 0) {
                getWriter().write(chars, off, len);
                return;
            }
            System.arraycopy(chars, off, buffer, count, n);
            count += n;
            off += n;
            len -= n;
        }
    }

    /**
     * Hands the buffered characters to the response's writer without flushing it.
     */
    public void flushBuffer() throws IOException
    {
        if (count > 0) {
            getWriter().write(buffer, 0, count);
            count = 0;
            flushed = true;
        }
    }

    private Writer getWriter() throws IOException
    {
        if (out == null) {
            out = response.getWriter();
        }
        return out;
    }

    public void flush() throws IOException
    {
        flushBuffer();
        // Asks for the response writer even when nothing was buffered, then flushes it.
        getWriter().flush();
        flushed = true;
    }

    public void close() throws IOException
    {
        // Leaves the response writer open; it only flushes.
        flush();
    }

    public void clear() throws IOException
    {
        if (flushed) {
            throw new IOException(RB.getString(this, "JRunJspWriter.flushed"));
        }
        count = 0;
    }

    public void clearBuffer()
    {
        // Unlike clear, discards the buffer even after output has been flushed.
        count = 0;
    }

    public int getRemaining()
    {
        return bufferSize - count;
    }

    public void newLine() throws IOException { write(LINE_SEPARATOR); }
    public void print(boolean b) throws IOException { write(String.valueOf(b)); }
    public void print(char c) throws IOException { write(String.valueOf(c)); }
    public void print(int i) throws IOException { write(String.valueOf(i)); }
    public void print(long l) throws IOException { write(String.valueOf(l)); }
    public void print(float f) throws IOException { write(String.valueOf(f)); }
    public void print(double d) throws IOException { write(String.valueOf(d)); }
    public void print(char[] s) throws IOException { write(s); }
    public void print(String s) throws IOException { write(String.valueOf(s)); }
    public void print(Object o) throws IOException { write(String.valueOf(o)); }
    public void println() throws IOException { newLine(); }
    public void println(boolean b) throws IOException { print(b); newLine(); }
    public void println(char c) throws IOException { print(c); newLine(); }
    public void println(int i) throws IOException { print(i); newLine(); }
    public void println(long l) throws IOException { print(l); newLine(); }
    public void println(float f) throws IOException { print(f); newLine(); }
    public void println(double d) throws IOException { print(d); newLine(); }
    public void println(char[] s) throws IOException { print(s); newLine(); }
    public void println(String s) throws IOException { print(s); newLine(); }
    public void println(Object o) throws IOException { print(o); newLine(); }
}
