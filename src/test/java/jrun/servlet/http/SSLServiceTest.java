package jrun.servlet.http;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.net.Socket;
import java.security.KeyStore;

import javax.management.ObjectName;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import jrun.servlet.WebApplicationService;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import solberel.kernel.JRun;
import solberel.util.RB;

import static org.junit.Assert.*;

/**
 * The HTTPS listener started from the settings, with a key store made by keytool in target/.
 */
public class SSLServiceTest {

	static final File KEYSTORE = new File("target/ssltest.jks");

	@BeforeClass
	public static void keyStore() throws Exception {
		if (!KEYSTORE.exists())
			assertEquals(0, new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
					"-genkeypair", "-keystore", KEYSTORE.getPath(), "-storepass", "changeit", "-keypass", "changeit",
					"-alias", "server", "-keyalg", "RSA", "-dname", "CN=localhost").inheritIO().start().waitFor());
	}

	/** Starts the server again with one SSL worker thread, a 1 s timeout and the given key store. */
	static void restart(File keyStore) throws Exception {
		String[] settings = { "port", "0", "keystore", keyStore.getAbsolutePath(), "password", "changeit",
				"threads", "1", "timeout", "1000" };
		for (int i = 0; i < settings.length; i += 2)
			System.setProperty("web_ssl." + settings[i], settings[i + 1]);
		JRun.shutdown();
		JRun.start(new File("servers/default"));
		for (int i = 0; i < settings.length; i += 2)
			System.clearProperty("web_ssl." + settings[i]);
	}

	@After
	public void stop() {
		JRun.shutdown();
	}

	static int port(String service) throws Exception {
		return ((Integer) ManagementFactory.getPlatformMBeanServer().getAttribute(new ObjectName(":service=" + service), "Port")).intValue();
	}

	static SSLSocket tls() throws Exception {
		KeyStore keyStore = KeyStore.getInstance("JKS");
		keyStore.load(new FileInputStream(KEYSTORE), "changeit".toCharArray());
		TrustManagerFactory trust = TrustManagerFactory.getInstance("PKIX");
		trust.init(keyStore);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(null, trust.getTrustManagers(), null);
		SSLSocket socket = (SSLSocket) context.getSocketFactory().createSocket("localhost", port("SSLService"));
		socket.setSoTimeout(5000);
		return socket;
	}

	/** The body of a GET, or the whole response when path is null. */
	static String get(Socket socket, String path) throws IOException {
		if (path != null)
			socket.getOutputStream().write(("GET " + path + " HTTP/1.0\r\nHost: localhost\r\n\r\n").getBytes());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int b;
		while ((b = socket.getInputStream().read()) >= 0)
			out.write(b);
		socket.close();
		String response = out.toString("ISO-8859-1");
		return path == null ? response : response.substring(response.indexOf("\r\n\r\n") + 4);
	}

	@Test(timeout = 60000)
	public void filesOverTlsSecureWithSchemeHttps() throws Exception {
		restart(KEYSTORE);
		// an idle connection is closed after the timeout, and the one worker thread serves on
		SSLSocket idle = tls();
		idle.startHandshake();
		assertEquals("", get(idle, null));
		String index = get(tls(), "/index.html");
		assertEquals(get(new Socket("127.0.0.1", port("WebService")), "/index.html"), index);
		assertTrue(index, index.indexOf("</html>") > 0);
		JRun.startService(new WebApplicationService(new File("src/test/webtest")), "ServletEngineService:service=webtest");
		String echo = get(tls(), "/webtest/t/echo");
		assertTrue(echo, echo.indexOf(" https://localhost:" + port("SSLService") + "/webtest/t/echo ") > 0);
		assertTrue(echo, echo.indexOf(" secure=true ") > 0);
	}

	@Test(timeout = 60000)
	public void missingKeyStoreLogsAnErrorAndTheServerRunsWithoutSSL() throws Exception {
		PrintStream err = System.err;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		System.setErr(new PrintStream(log, true));
		try {
			restart(new File("target/missing.jks"));
		} finally {
			System.setErr(err);
		}
		assertTrue(log.toString(), log.toString().indexOf("error [default] " + RB.getString(JRun.class, "JRun.sslFailed")) > 0);
		assertTrue(log.toString(), log.toString().indexOf("missing.jks could not be loaded") > 0);
		assertFalse(ManagementFactory.getPlatformMBeanServer().isRegistered(new ObjectName(":service=SSLService")));
		assertTrue(get(new Socket("127.0.0.1", port("WebService")), "/index.html").indexOf("</html>") > 0);
	}
}
