/*
 * Runs the web service over TLS: server sockets come from JRunSSLServerSocketFactory, each
 * accepted socket is an SSLSocket that asks for a client certificate, and each connection is
 * served by an SSLEndpoint. The key store setters write the standard javax.net.ssl system
 * properties that the factory reads, so they must be called before the service creates its socket.
 * Worker threads carry an endpoint between calls. createRunnable reuses the one left on the
 * current WorkerThread or makes a new one, and swapRunnable reads the request or, when there is no
 * socket or the read fails, parks the endpoint back on the thread for the next accept.
 */
package jrun.servlet.http;

import com.sun.crypto.provider.SunJCE;
import com.sun.net.ssl.internal.ssl.Provider;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.Security;

import javax.net.ServerSocketFactory;
import javax.net.ssl.SSLSocket;

import solberel.scheduler.WorkerThread;
import solberel.util.RB;

public class SSLService extends WebService implements SSL {

	public SSLService() {
	}

	public SSL getSSL() {
		return this;
	}

	/**
	 * Null or empty values are ignored, leaving any property already set in place; the password
	 * and trust store setters follow the same rule.
	 */
	public void setKeyStore(String keyStore) {
		if (keyStore != null && !"".equals(keyStore)) {
			System.setProperty("javax.net.ssl.keyStore", keyStore);
		}
	}

	public void setKeyStorePassword(String keyStorePassword) {
		if (keyStorePassword != null && !"".equals(keyStorePassword)) {
			System.setProperty("javax.net.ssl.keyStorePassword",
				keyStorePassword);
		}
	}

	public void setTrustStore(String trustStore) {
		if (trustStore != null && !"".equals(trustStore)) {
			System.setProperty("javax.net.ssl.trustStore", trustStore);
		}
	}

	protected ServerSocket createServerSocket(int port, int backlog,
	InetAddress address)
	throws IOException {
		// The factory reports a setup failure as null, so that case becomes an IOException naming
		// the configured key store path.
		ServerSocketFactory factory = JRunSSLServerSocketFactory.getDefault();
		if (factory == null) {
			throw new IOException(RB.getString(this, "SSLService.NoKeyStore",
				System.getProperty("javax.net.ssl.keyStore")));
		}
		return factory.createServerSocket(port, backlog, address);
	}

	protected Socket accept()
	throws IOException, InterruptedException {
		// The cast holds because the listening socket came from the TLS factory in
		// createServerSocket.
		SSLSocket socket = (SSLSocket)super.accept();
		// A client may show a certificate (CLIENT-CERT login).
		socket.setWantClientAuth(true);
		//dump properties of the SSLSocket, just
		//for troubleshooting
		if (getLogger().isDebugEnabled()) {
			getLogger().logDebug(RB.getString(this, "SSLService.NeedClientAuth",
				String.valueOf(socket.getNeedClientAuth())));
			StringBuffer stringBuffer = new StringBuffer("\n");
			String[] cipherSuites = socket.getEnabledCipherSuites();
			for (int i = 0; i < cipherSuites.length; i++) {
				stringBuffer.append("\tCipher suite: " + cipherSuites[i] + "\n");
			}
			getLogger().logDebug(RB.getString(
				this, "SSLService.EnabledCipherSuites", stringBuffer.toString()));
			getLogger().logDebug(RB.getString(
				this, "SSLService.EnableSessionCreation", String.valueOf(
				socket.getEnableSessionCreation())));
			stringBuffer = new StringBuffer("\n");
			cipherSuites = socket.getSupportedCipherSuites();
			for (int i = 0; i < cipherSuites.length; i++) {
				stringBuffer.append("\tCipher suite: " + cipherSuites[i] + "\n");
			}
			getLogger().logDebug(RB.getString(this, "SSLService.SupportedCipherSuites",
				stringBuffer.toString()));
			getLogger().logDebug(RB.getString(this, "SSLService.UseClientMode",
				String.valueOf(socket.getUseClientMode())));
		}
		return socket;
	}

	protected SSLEndpoint createEndpoint(WebService webService, Socket sock,
	int timeout)
	throws IOException {
		return new SSLEndpoint(webService, sock, timeout);
	}
	public Runnable createRunnable()
	throws InterruptedException {
		Runnable result = null;
		try {
			// Assumes the service runs on WorkerThread instances. The thread's stored servlet
			// request is an idle endpoint left there by swapRunnable; reusing it keeps its streams
			// and buffers and only rebinds them to the newly accepted socket.
			WorkerThread workerThread = (WorkerThread) Thread.currentThread();
			SSLEndpoint sslEndpoint = (SSLEndpoint) workerThread.getServletRequest();
			if (sslEndpoint != null) {
				sslEndpoint.setSocket(accept());
			} else {
				sslEndpoint = new SSLEndpoint(this, accept(), getTimeoutMs());
			}
			result = sslEndpoint;
		} catch (IOException ioException) {
			// A timed-out or interrupted accept reaches the caller as InterruptedException. Other
			// accept failures are logged and yield null, so the caller gets no runnable for that
			// round.
			if (ioException instanceof InterruptedIOException) {
				throw new InterruptedException();
			} else {
				if (getLogger().isErrorEnabled()) {
					getLogger().logError(ioException.getMessage(), ioException);
				}
			}
		}
		return result;
	}

	public void init()
	throws Exception {
		//----Setting up the handler for handling security protocol----//
		System.setProperty("java.protocol.handler.pkgs",
			"com.sun.net.ssl.internal.www.protocol");
		// The JSSE and JCE providers are registered before super.init, so they are in place for
		// whatever setup the base service performs.
		Security.addProvider(new Provider());
		Security.addProvider(new SunJCE());
		super.init();
	}

	public Runnable swapRunnable(Runnable runnable)
	throws InterruptedException {
		Runnable result = null;
		SSLEndpoint sslEndpoint = (SSLEndpoint) runnable;
		// A null socket means the endpoint holds no connection, as after close drops a socket that
		// is not kept alive. It is then only parked on the thread for reuse, and null is returned.
		if (sslEndpoint.getSocket() != null) {
			try {
				sslEndpoint.readRequest();
				result = sslEndpoint;
			} catch (IOException ioException) {
				if (ioException instanceof InterruptedIOException) {
					ioException.printStackTrace();
					throw new InterruptedException(ioException.getMessage());
				} else {
					if (getLogger().isDebugEnabled()) {
						getLogger().logDebug("" + ioException.getMessage(), ioException);
					}
					// After a read failure that is not an interrupt, the endpoint is torn down
					// through destroyRunnable and still parked on the thread, so the next
					// createRunnable can reuse the object with a new socket; the method returns
					// null.
					destroyRunnable(sslEndpoint, 3);
					WorkerThread workerThread = (WorkerThread) Thread.currentThread();
					workerThread.setServletRequest(sslEndpoint);
				}
			}
		} else {
			WorkerThread workerThread = (WorkerThread) Thread.currentThread();
			workerThread.setServletRequest(sslEndpoint);
		}
		return result;
	}
	public String getServiceName() {
		return "SSL Service";
	}
	public String getMetricsPrefix() {
		return "web_ssl";
	}
}
