package jrun.servlet.http;

/**
 * This interface is implemented by SSLService to provide SSL access to
 * the WebService.
 *
 * @see SSLServiceMBean
 */
public interface SSL
extends SSLServiceMBean {
}
