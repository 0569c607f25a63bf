package jrun.servlet.http;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.SocketException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;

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

	/**
	 * javax.servlet.request.X509Certificate: the certificates the client showed, or null.
	 */
	public Object getAttribute(String name) {
		if (!"javax.servlet.request.X509Certificate".equals(name))
			return super.getAttribute(name);
		try {
			Certificate[] certs = ((SSLSocket) getSocket()).getSession().getPeerCertificates();
			X509Certificate[] x509 = new X509Certificate[certs.length];
			System.arraycopy(certs, 0, x509, 0, certs.length);
			return x509;
		} catch (SSLPeerUnverifiedException e) {
			return null;
		}
	}
}
