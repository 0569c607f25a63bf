package jrun.servlet.jrpp;

/**
 * A connection that came through a web server's proxy connector rather than straight from the
 * client. No proxy connector is part of this server.
 */
public interface ProxyEndpoint {
}
