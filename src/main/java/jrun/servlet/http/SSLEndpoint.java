package jrun.servlet.http;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.SocketException;

/**
 * A connection of the HTTPS listener: secure, scheme https.
 */
public class SSLEndpoint extends WebEndpoint {

	private final int timeout;

	public SSLEndpoint(WebService webService, Socket socket, int timeout) throws IOException {
		super(webService, timeout);
		this.timeout = timeout;
		setSocket(socket);
	}

	public boolean isSecure() {
		return true;
	}

	public String getScheme() {
		return "https";
	}

	/**
	 * The header is read here: for SSL the timeout is done in the read itself, the whole of it in
	 * one read rather than in short ones.
	 */
	public InputStream getIn() {
		try {
			getSocket().setSoTimeout(timeout);
		} catch (SocketException e) {
		}
		return super.getIn();
	}
}
