package jrun.servlet.http;

import java.io.IOException;
import java.net.Socket;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;

/**
 * A connection of the HTTPS listener: secure, scheme https.
 */
public class SSLEndpoint extends WebEndpoint {

	public SSLEndpoint(WebService webService, Socket socket, int timeout) throws IOException {
		super(webService, timeout);
		setSocket(socket);
	}

	public boolean isSecure() {
		return true;
	}

	public String getScheme() {
		return "https";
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
