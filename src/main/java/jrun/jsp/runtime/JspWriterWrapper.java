/*
 * JspWriter that forwards every shown operation, including toString, equals and hashCode, to the
 * JspWriter held in writer. Subclasses can override single methods while the rest pass through.
 * getWriter exposes the wrapped writer one layer down, and JSTPageContext.resetWriter loops on it
 * to reach the innermost writer.
 */
package jrun.jsp.runtime;

import java.io.IOException;

import javax.servlet.jsp.JspWriter;

public class JspWriterWrapper extends JspWriter {
    protected JspWriter writer;

    public JspWriterWrapper(JspWriter writer) {
        // The superclass fields take the wrapped writer's buffer size and autoFlush at
        // construction, but isAutoFlush and getBufferSize below ask the wrapped writer on each
        // call, so later changes there show through. A null writer throws NullPointerException
        // here.
        super(writer.getBufferSize(), writer.isAutoFlush());
        this.writer = writer;
    }

    public JspWriter getWriter() {
        return writer;
    }

    public void close() throws IOException {
        writer.close();
    }

    public String toString() {
        return writer.toString();
    }

    public boolean equals(Object obj) {
        // Because equals is delegated, wrapper.equals(x) gives writer.equals(x), which need not
        // match x.equals(wrapper).
        return writer.equals(obj);
    }

    public int hashCode() {
        return writer.hashCode();
    }

    public void write(String str, int off, int len) throws IOException {
        // Each write overload is forwarded directly rather than left to Writer's defaults, so the
        // wrapped writer's own code handles every variant.
        writer.write(str, off, len);
    }

    public void write(String str) throws IOException {
        writer.write(str);
    }

    public void write(char[] chars) throws IOException {
        writer.write(chars);
    }

    public void write(int i) throws IOException {
        writer.write(i);
    }

    public boolean isAutoFlush() {
        return writer.isAutoFlush();
    }

    public int getBufferSize() {
        return writer.getBufferSize();
    }

    public void write(char[] chars, int off, int len) throws IOException {
        writer.write(chars, off, len);
    }

    public int getRemaining() {
        // getRemaining, flush, clearBuffer and clear all act on the wrapped writer's buffer; this
        // wrapper holds no buffer of its own.
        return writer.getRemaining();
    }

    public void flush() throws IOException {
        writer.flush();
    }

    public void clearBuffer() throws IOException {
        writer.clearBuffer();
    }

    public void println(Object o) throws IOException {
        writer.println(o);
    }

    public void println(String x) throws IOException {
        writer.println(x);
    }

    public void println(char[] x) throws IOException {
        writer.println(x);
    }

    public void println(double x) throws IOException {
        writer.println(x);
    }

    public void println(float x) throws IOException {
        writer.println(x);
    }

    public void println(long x) throws IOException {
        writer.println(x);
    }

    public void println(int x) throws IOException {
        writer.println(x);
    }

    public void println(char x) throws IOException {
        writer.println(x);
    }

    public void println(boolean x) throws IOException {
        writer.println(x);
    }

    public void println() throws IOException {
        writer.println();
    }

    public void print(Object o) throws IOException {
        writer.print(o);
    }

    public void print(String o) throws IOException {
        writer.print(o);
    }

    public void print(char[] o) throws IOException {
        writer.print(o);
    }

    public void print(double o) throws IOException {
        writer.print(o);
    }

    public void print(float o) throws IOException {
        writer.print(o);
    }

    public void print(long o) throws IOException {
        writer.print(o);
    }

    public void print(int o) throws IOException {
        writer.print(o);
    }

    public void print(char o) throws IOException {
        writer.print(o);
    }

    public void print(boolean o) throws IOException {
        writer.print(o);
    }

    public void newLine() throws IOException {
        writer.newLine();
    }

    public void clear() throws IOException {
        writer.clear();
    }
}
