/*
 * Drives web application security through a running server, using WebTest's socket helpers and its
 * port. start(method) brings up the server and webtest application and deploys the secure test
 * application once per context path. For a method other than FORM, it first copies the web.xml
 * into a directory under target with FORM swapped for that method. Most tests compare the line
 * written by SecurityTestServlet (user, auth type, whether the user is in role boss, whether a
 * security ID is set) or just the status code. The SSL tests restart the server with the SSL
 * service through SSLServiceTest and shut it down in finally, so later tests start a server of
 * their own.
 */
package jrun.servlet;

import java.io.File;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.Socket;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Base64;

import javax.management.ObjectName;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.AfterClass;
import org.junit.Test;

import jrun.servlet.http.SSLServiceTest;

import solberel.kernel.JRun;

import static jrun.servlet.WebTest.*;
import static org.junit.Assert.*;

/**
 * Web application security through the started server: the test web application
 * src/test/securetest (FORM login) at /securetest, and copies of it with another auth-method at
 * /securetest-basic etc.
 */
public class SecurityTest {

	/** Starts the server and the test web application with that auth-method; its context path. */
	static String start(String method) throws Exception {
		// This also sets WebTest.port, which get, post and http below send to.
		new WebTest().start();
		File dir = new File("src/test/securetest");
		if (!method.equals("FORM")) {
			dir = new File("target/securetest-" + method.toLowerCase());
			new File(dir, "WEB-INF").mkdirs();
			String xml = new String(Files.readAllBytes(new File("src/test/securetest/WEB-INF/web.xml").toPath()), "UTF-8");
			// Every ">FORM<" text becomes the given method, for example ">BASIC<". The rest of the
			// descriptor stays as in src/test/securetest.
			Files.write(new File(dir, "WEB-INF/web.xml").toPath(), xml.replaceAll(">FORM<", ">" + method + "<").getBytes("UTF-8"));
		}
		// The context path is the directory name, for example "/securetest" or
		// "/securetest-client-cert".
		String path = "/" + dir.getName();
		// Until the application is deployed, the path is served by another application whose
		// context path differs. Only then is it started, so tests sharing a method reuse one
		// deployment.
		if (!ServletEngineService.find(path + "/").getContextPath().equals(path))
			JRun.startService(new WebApplicationService(dir), "ServletEngineService:service=" + dir.getName());
		return path;
	}

	@AfterClass
	public static void stop() {
		JRun.shutdown();
	}

	static String basic(String credentials) {
		// Encodes "user:password"; for example, "guest:guest" becomes "Z3Zpi9U4J0Kox7S=".
		return "Authorization: Basic " + Base64.getEncoder().encodeToString(credentials.getBytes()) + "\r\n";
	}

	static String cookie(String response) {
		String cookie = header(response, "Set-Cookie");
		// Keeps only the name=value part before the first ';', for example
		// "JSESSIONID=abc;path=/x" becomes "Cookie: JSESSIONID=abc". A response without Set-Cookie
		// makes header return null, and this throws.
		return "Cookie: " + cookie.substring(0, cookie.indexOf(';')) + "\r\n";
	}

	static String post(String path, String headers, String body) throws Exception {
		// Content-Length counts characters, which equals bytes for the ASCII form bodies used
		// here.
		return http("POST " + path + " HTTP/1.0\r\n" + headers + "Content-Type: application/x-www-form-urlencoded\r\nContent-Length: "
				+ body.length() + "\r\n\r\n" + body);
	}

	@Test(timeout = 20000)
	public void basic() throws Exception {
		String path = start("BASIC");
		String challenge = get(path + "/who/x", "");
		assertTrue(challenge, challenge.startsWith("HTTP/1.0 401 "));
		assertEquals("Basic realm=\"test\"", header(challenge, "WWW-Authenticate"));
		// guest is not in role boss but does get a security ID.
		assertEquals("guest BASIC false true", body(get(path + "/who/x", basic("guest:guest"))));
		assertTrue(get(path + "/who/x", basic("guest:wrong")).startsWith("HTTP/1.0 401 "));
	}

	@Test(timeout = 20000)
	public void rolesMethodsAndTheRequestsUser() throws Exception {
		String path = start("BASIC");
		// guest is authenticated but refused /who/admin with 403, while admin is let in and is in
		// role boss.
		assertTrue(get(path + "/who/admin", basic("guest:guest")).startsWith("HTTP/1.0 403 "));
		String admin = get(path + "/who/admin", basic("admin:admin"));
		assertEquals("admin BASIC true true", body(admin));

		// the session's user comes back by requestBegin and is gone by requestEnd; the constraint
		// is on GET only
		Socket socket = connect();
		OutputStream out = socket.getOutputStream();
		out.write(("GET " + path + "/who/x HTTP/1.0\r\nConnection: keep-alive\r\n" + cookie(admin) + "\r\n"
				+ "POST " + path + "/who/x HTTP/1.0\r\nContent-Length: 0\r\n\r\n").getBytes());
		// The first response is read by its Content-Length so the second one stays on the stream.
		assertEquals("admin BASIC true true", body(readResponse(socket.getInputStream())));
		// The second response runs until the server closes, since the POST did not ask for
		// keep-alive.
		assertEquals("null null false false", body(new String(readAll(socket.getInputStream(), -1))));
		socket.close();
	}

	@Test(timeout = 20000)
	public void form() throws Exception {
		String path = start("FORM");
		String login = get(path + "/who/x?a=1", "");
		assertEquals("login page\n", body(login));
		String session = cookie(login);
		assertEquals("login page\n", body(get(path + "/login.html", "")));
		// A wrong password posted to j_security_check gives the error page.
		assertEquals("error page\n", body(post(path + "/who/j_security_check", session, "j_username=guest&j_password=x")));

		String back = post(path + "/j_security_check", session, "j_username=guest&j_password=guest");
		assertTrue(back, back.startsWith("HTTP/1.0 302 "));
		assertTrue(back, header(back, "Location").endsWith(path + "/who/x?a=1"));
		assertEquals("guest FORM false true", body(get(path + "/who/x?a=1", session)));
		// The servlet writes its line before logging off, so this response still names guest; the
		// next request falls back to the login page.
		assertEquals("guest FORM false true", body(get(path + "/who/logoff", session)));
		assertEquals("login page\n", body(get(path + "/who/x", session)));
	}

	@Test(timeout = 20000)
	public void confidentialWithoutSSL() throws Exception {
		String path = start("FORM");
		// The secure area requires a confidential transport, and with no SSL service running the
		// request ends in 500.
		assertTrue(get(path + "/secure/index.html", "").startsWith("HTTP/1.0 500 "));
	}

	static String md5(String s) throws Exception {
		// The digest as 32 lowercase hex digits. Signum 1 keeps the value positive, and %032x
		// restores leading zeros that BigInteger drops.
		return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(s.getBytes())));
	}

	@Test(timeout = 20000)
	public void digest() throws Exception {
		String path = start("DIGEST");
		String challenge = header(get(path + "/who/x", ""), "WWW-Authenticate");
		assertTrue(challenge, challenge.startsWith("Digest realm=\"test\", qop=\"auth\", nonce=\""));
		// Takes the text between nonce=" and the final quote, which assumes nonce is the
		// challenge's last parameter.
		String nonce = challenge.substring(challenge.indexOf("nonce=\"") + 7, challenge.length() - 1);
		String uri = path + "/who/x";
		// The HTTP Digest answer for qop=auth: md5(HA1:nonce:nc:cnonce:qop:HA2). Here HA1 is
		// md5(user:realm:password) and HA2 is md5(method:uri), with realm "test" taken from the
		// challenge.
		String digest = md5(md5("admin:test:admin") + ":" + nonce + ":00000001:c1:auth:" + md5("GET:" + uri));
		String authorization = "Authorization: Digest username=\"admin\", realm=\"test\", nonce=\"" + nonce + "\", uri=\"" + uri
				+ "\", qop=auth, nc=00000001, cnonce=\"c1\", response=\"";
		assertEquals("admin DIGEST true true", body(get(uri, authorization + digest + "\"\r\n")));
		// Any other response value is refused with 401.
		assertTrue(get(uri, authorization + md5("x") + "\"\r\n").startsWith("HTTP/1.0 401 "));
	}

	/** Starts the server again with the SSL service; its port. */
	static int startWithSSL() throws Exception {
		// Restarts the server with the SSL service configured from the test keystore.
		SSLServiceTest.restart(SSLServiceTest.KEYSTORE);
		return ((Integer) ManagementFactory.getPlatformMBeanServer().getAttribute(new ObjectName(":service=SSLService"), "Port")).intValue();
	}

	@Test(timeout = 30000)
	public void confidentialRedirectsToSSL() throws Exception {
		try {
			int sslPort = startWithSSL();
			String path = start("FORM");
			// The ;jsessionid path parameter and the query must survive into the https Location,
			// and the host comes from the Host header.
			String redirect = get(path + "/secure/index.html;jsessionid=s1?a=1", "Host: localhost\r\n");
			assertTrue(redirect, redirect.startsWith("HTTP/1.0 302 "));
			assertEquals("https://localhost:" + sslPort + path + "/secure/index.html;jsessionid=s1?a=1", header(redirect, "Location"));
		} finally {
			JRun.shutdown();
		}
	}

	@Test(timeout = 30000)
	public void transportGuaranteeWithoutLoginConfig() throws Exception {
		try {
			int sslPort = startWithSSL();
			new WebTest().start();
			File dir = new File("target/securetest-nologin");
			new File(dir, "WEB-INF").mkdirs();
			Files.write(new File(dir, "WEB-INF/web.xml").toPath(), ("<web-app><security-constraint><web-resource-collection>"
					+ "<web-resource-name>all</web-resource-name><url-pattern>/*</url-pattern></web-resource-collection><user-data-constraint>"
					+ "<transport-guarantee>CONFIDENTIAL</transport-guarantee></user-data-constraint></security-constraint></web-app>").getBytes());
			Files.write(new File(dir, "index.html").toPath(), "open\n".getBytes());
			JRun.startService(new WebApplicationService(dir), "ServletEngineService:service=securetest-nologin");
			String redirect = get("/securetest-nologin/index.html", "Host: localhost\r\n");
			assertEquals("https://localhost:" + sslPort + "/securetest-nologin/index.html", header(redirect, "Location"));
			assertEquals("open\n", body(https(sslPort, "/securetest-nologin/index.html", false)));
		} finally {
			JRun.shutdown();
		}
	}

	static String https(int port, String path, boolean certificate) throws Exception {
		// The same keystore gives the client key and the trusted certificates.
		KeyStore keyStore = KeyStore.getInstance(new File(SSLServiceTest.KEYSTORE), "changeit".toCharArray());
		KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509");
		keys.init(keyStore, "changeit".toCharArray());
		TrustManagerFactory trust = TrustManagerFactory.getInstance("PKIX");
		trust.init(keyStore);
		SSLContext context = SSLContext.getInstance("TLS");
		// Passing null key managers means the client presents no certificate, which is how
		// clientCert gets its 401.
		context.init(certificate ? keys.getKeyManagers() : null, trust.getTrustManagers(), null);
		Socket socket = context.getSocketFactory().createSocket("127.0.0.1", port);
		socket.setSoTimeout(5000);
		socket.getOutputStream().write(("GET " + path + " HTTP/1.0\r\n\r\n").getBytes());
		String response = new String(readAll(socket.getInputStream(), -1), "ISO-8859-1");
		socket.close();
		return response;
	}

	@Test(timeout = 30000)
	public void clientCert() throws Exception {
		try {
			int sslPort = startWithSSL();
			String path = start("CLIENT-CERT");
			// The keystore's certificate authenticates as admin, who is in role boss.
			assertEquals("admin CLIENT_CERT true true", body(https(sslPort, path + "/who/x", true)));
			assertTrue(https(sslPort, path + "/who/x", false).startsWith("HTTP/1.0 401 "));
		} finally {
			JRun.shutdown();
		}
	}
}
