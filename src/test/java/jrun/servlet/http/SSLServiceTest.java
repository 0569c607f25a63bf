/*
 * Checks the server's HTTPS listener by restarting the server with web_ssl system properties and
 * then talking to it over plain and TLS sockets. The ports are read from the platform MBean
 * server. restart creates the key store with keytool on first use, and stop shuts the server down
 * after every test. connect and get together make one HTTP/1.0 request per socket and return the
 * response from its blank line on.
 */
package jrun.servlet.http;

import java.io.*;
import java.lang.management.ManagementFactory;
import java.net.Socket;
import java.security.KeyStore;

import javax.management.ObjectName;
import javax.net.ssl.*;

import jrun.servlet.WebApplicationService;

import org.junit.After;
import org.junit.Test;

import solberel.kernel.JRun;
import solberel.util.RB;

import static org.junit.Assert.*;

/** The HTTPS listener started from the settings, with a key store made by keytool. */
public class SSLServiceTest {

	/**
	 * An absolute path lets keytool, which runs as a separate process, and the server find the
	 * same file.
	 */
	public static final String KEYSTORE = new File("target/testkeys.jks").getAbsolutePath();

	/**
	 * Starts the server again with the SSL service on that key store; KEYSTORE, one key of
	 * CN=admin, is also the trust store for client certificates.
	 */
	public static void restart(String keyStore) throws Exception {
		// The key pair is made once and then reused; waitFor keeps the server from starting before
		// keytool has finished writing the file.
		if (!new File(KEYSTORE).exists())
			new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore", KEYSTORE, "-storetype", "JKS", "-storepass", "changeit",
					"-keypass", "changeit", "-keyalg", "RSA", "-dname", "CN=admin").start().waitFor();
		// Name and value pairs: port 0 lets the system pick a free port, which connect later reads
		// from the MBean, and a single thread lets the first test show that an idle connection
		// does not block later requests.
		String[] settings = { "port", "0", "keystore", keyStore, "truststore", KEYSTORE, "password", "changeit", "threads", "1",
				"timeout", "1000" };
		for (int i = 0; i < settings.length; i += 2)
			System.setProperty("web_ssl." + settings[i], settings[i + 1]);
		// The properties exist only around the start and are cleared after it, so a later start in
		// the same JVM does not see them.
		JRun.shutdown();
		JRun.start(new File("servers/default"));
		for (int i = 0; i < settings.length; i += 2)
			System.clearProperty("web_ssl." + settings[i]);
	}

	@After
	public void stop() {
		JRun.shutdown();
		System.clearProperty("javax.net.ssl.keyStore");
		System.clearProperty("javax.net.ssl.trustStore");
	}

	static Socket connect(String service) throws Exception {
		// Each service publishes its port as the Port attribute of :service=<name>, which is how a
		// port chosen for port 0 is found.
		int port = ((Integer) ManagementFactory.getPlatformMBeanServer().getAttribute(new ObjectName(":service=" + service), "Port")).intValue();
		if (service.equals("WebService"))
			return new Socket("127.0.0.1", port);
		// The trust store is KEYSTORE itself, so the server's self-made CN=admin certificate is
		// accepted.
		TrustManagerFactory trust = TrustManagerFactory.getInstance("PKIX");
		trust.init(KeyStore.getInstance(new File(KEYSTORE), "changeit".toCharArray()));
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(null, trust.getTrustManagers(), null);
		return context.getSocketFactory().createSocket("localhost", port);
	}

	static String get(Socket socket, String path) throws IOException {
		socket.setSoTimeout(5000);
		// An empty path sends nothing and leaves the connection idle. Otherwise one HTTP/1.0
		// request is sent. In both cases readAllBytes waits for the server to close the
		// connection, bounded by the 5000 ms read timeout.
		socket.getOutputStream().write(path.length() == 0 ? new byte[0] : ("GET " + path + " HTTP/1.0\r\n\r\n").getBytes());
		String response = new String(socket.getInputStream().readAllBytes());
		socket.close();
		// Drops the status line and headers so that two services compare by body alone. When there
		// is no blank line, indexOf gives -1, max turns it into 0, and the whole text, possibly
		// empty, is kept.
		return response.substring(Math.max(0, response.indexOf("\r\n\r\n")));
	}

	@Test(timeout = 60000)
	public void fileOverTlsSecureHttps() throws Exception {
		restart(KEYSTORE);
		// an idle connection ends after the timeout; the one thread serves on
		assertEquals("", get(connect("SSLService"), ""));
		// The HTTPS listener must serve the same body at / as the plain one.
		assertEquals(get(connect("WebService"), "/"), get(connect("SSLService"), "/"));
		// Deploying the test application makes /webtest/t/echo reach WebTestServlet's echo case,
		// whose line must show an https URL and secure=true.
		JRun.startService(new WebApplicationService(new File("src/test/webtest")), "ServletEngineService:service=webtest");
		assertTrue(get(connect("SSLService"), "/webtest/t/echo").matches("(?s).* https://[^/]+/webtest/t/echo .* secure=true .*"));
	}

	@Test(timeout = 60000)
	public void missingKeyStoreLogsError() throws Exception {
		PrintStream err = System.err;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		System.setErr(new PrintStream(log));
		// A key store file that does not exist must be logged on standard error instead of being
		// thrown, and no SSLService MBean may be left.
		restart("missing.jks");
		System.setErr(err);
		assertTrue(log.toString().indexOf("error [default] " + RB.getString(JRun.class, "JRun.sslFailed")) > 0);
		assertFalse(ManagementFactory.getPlatformMBeanServer().isRegistered(new ObjectName(":service=SSLService")));
	}
}
