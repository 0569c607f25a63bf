package jrun.servlet;

/**
 * Names of the HTTP headers the servlet engine reads and writes.
 */
public interface HttpConstants {

	public static final String CONTENT_LENGTH = "Content-Length";
	public static final String CONTENT_TYPE = "Content-Type";
	public static final String CONNECTION = "Connection";
}
