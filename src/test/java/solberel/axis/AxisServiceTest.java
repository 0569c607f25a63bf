/*
 * Tests the "axis" web application of the default server by speaking raw HTTP to it. Before each
 * test the server is started and the web service port is read from the platform MBean server.
 * Requests go through call, which wraps a body in a SOAP envelope, posts it and returns the whole
 * response, headers included. Other tests look up the Axis server in JNDI under each application's
 * class loader, invoke the axis.AxisService MBean, and capture System.err to check what the
 * service logs while it is stopped, restarted and shut down.
 */
package solberel.axis;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.net.Socket;
import java.nio.file.Files;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import jrun.servlet.ServletEngineService;
import jrun.servlet.WebApplicationService;

import org.apache.axis.server.AxisServer;
import org.junit.Before;
import org.junit.Test;

import solberel.kernel.JRun;

import static org.junit.Assert.*;

/** The sample web application "axis": its AxisService, its Axis servlet over a socket. */
public class AxisServiceTest {

    /**
     * Every MBean the kernel registers is reached through this platform server, so attributes and
     * operations are read with plain JMX calls.
     */
    MBeanServer server = ManagementFactory.getPlatformMBeanServer();
    ObjectName axis;
    int port;

    @Before
    public void start() throws Exception {
        // Runs before each test, including after stopStartAndLogging has called JRun.shutdown, so
        // each test starts with a running server.
        JRun.start(new File("servers/default"));
        axis = new ObjectName(":service=axis.AxisService");
        // The HTTP port is taken from the WebService MBean and is not hard-coded, so call always
        // reaches the port the server is really listening on.
        port = ((Integer) server.getAttribute(new ObjectName(":service=WebService"), "Port")).intValue();
    }

    /**
     * Returns the status line, headers and body as one string, and the assertions search it with
     * indexOf. Content-Length counts characters, which equals the UTF-8 byte count only while path
     * and body are ASCII.
     */
    String call(String path, String body) throws Exception {
        String envelope = "<e:Envelope xmlns:e='http://schemas.xmlsoap.org/soap/envelope/'><e:Body>" + body
                + "</e:Body></e:Envelope>";
        Socket socket = new Socket("127.0.0.1", port);
        try {
            // Ten seconds per read, so a server that never answers makes the read throw instead of
            // blocking until the test timeout.
            socket.setSoTimeout(10000);
            socket.getOutputStream().write(("POST /axis/" + path + " HTTP/1.0\r\nContent-Type: text/xml\r\nSOAPAction: \"\"\r\n"
                    + "Content-Length: " + envelope.length() + "\r\n\r\n" + envelope).getBytes("UTF-8"));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            InputStream in = socket.getInputStream();
            // Reads byte by byte until end of stream. With an HTTP/1.0 request the server closes
            // the connection after the response, and that close ends the loop.
            for (int b; (b = in.read()) >= 0;)
                out.write(b);
            return out.toString("UTF-8");
        } finally {
            socket.close();
        }
    }

    /**
     * The lookup runs with the matching application's class loader as context loader, and the
     * result depends on which loader is current. If no context path matches, the caller's loader
     * is used. The finally block always restores the caller's loader.
     */
    Object lookupIn(String contextPath) throws Exception {
        ClassLoader caller = Thread.currentThread().getContextClassLoader();
        WebApplicationService[] apps = ServletEngineService.getWebApplications();
        for (int i = 0; i < apps.length; i++)
            if (apps[i].getContextPath().equals(contextPath))
                Thread.currentThread().setContextClassLoader(apps[i].getClassLoader());
        try {
            return new InitialContext().lookup("comp/env/AxisServer");
        } finally {
            Thread.currentThread().setContextClassLoader(caller);
        }
    }

    @Test(timeout = 60000)
    public void serviceClassAndJwsFileAnswer() throws Exception {
        String sum = call("Calculator.jws", "<add><a>2</a><b>3</b></add>");
        // 2 + 3 comes back as 5 inside a multiRef element of the RPC response.
        assertTrue(sum, sum.indexOf(">5</multiRef>") > 0);
        File join = new File("servers/default/axis/Join.jws");
        // A JWS source written at run time into the application's axis directory is served by the
        // next request without any restart.
        Files.write(join.toPath(), "public class Join { public String join(String a, String b) { return a + \"-\" + b; } }".getBytes());
        try {
            String joined = call("Join.jws", "<join><a>x</a><b>y</b></join>");
            assertTrue(joined, joined.indexOf(">x-y<") > 0);
        } finally {
            // Deleted in finally so a failed assertion does not leave Join.jws for later runs.
            join.delete();
        }
        String version = call("services/Version", "<getVersion/>");
        assertTrue(version, version.indexOf("<getVersionReturn") > 0 && version.indexOf("Apache Axis version: 1.4") > 0);
    }

    @Test
    public void serverBoundUnderCompEnvOfItsApplicationOnly() throws Exception {
        assertTrue(lookupIn("/axis") instanceof AxisServer);
        try {
            // The root application "" has no AxisServer binding, so the lookup must throw
            // NamingException. Reaching fail means the binding leaked to another application.
            lookupIn("");
            fail("the root web application has no Axis server");
        } catch (NamingException e) {
        }
    }

    @Test
    public void listConfigurationNamesTheServices() throws Exception {
        ClassLoader caller = Thread.currentThread().getContextClassLoader();
        String config = (String) server.invoke(axis, "listConfiguration", null, null);
        assertTrue(config, config.indexOf("<service name=\"Version\" provider=\"java:RPC\">") > 0);
        // The operation may switch the thread's context class loader while it runs, but it must
        // give the caller's loader back.
        assertSame(caller, Thread.currentThread().getContextClassLoader());
    }

    /** The servlet's server is the service's: a stopped service refuses calls until it starts again. */
    @Test(timeout = 60000)
    public void stopStartAndLogging() throws Exception {
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // Log lines of the service go to System.err. The autoflushing stream keeps the buffer
        // current for each assertion.
        System.setErr(new PrintStream(log, true));
        try {
            server.invoke(axis, "stop", null, null);
            String refused = call("services/Version", "<getVersion/>");
            // While the service is stopped, the servlet answers with status 500 and a
            // Server.disabled fault. This shows it shares the service's server.
            assertTrue(refused, refused.startsWith("HTTP/1.0 500 ") && refused.indexOf("Server.disabled") > 0);
            server.invoke(axis, "start", null, null);
            assertTrue(call("services/Version", "<getVersion/>").indexOf("Apache Axis version") > 0);
            // Starting the service logs the application name and then each deployed service,
            // indented, for example "Version".
            assertTrue(log.toString(), log.toString().indexOf("[axis.AxisService] Web services of axis:") > 0);
            assertTrue(log.toString(), log.toString().indexOf("[axis.AxisService]   Version") > 0);

            // A request for a JWS file that does not exist returns a fault naming
            // FileNotFoundException and logs an error tagged with the server and application
            // names.
            assertTrue(call("Missing.jws", "<add/>").indexOf("java.io.FileNotFoundException") > 0);
            assertTrue(log.toString(), log.toString().indexOf("error [default] [axis] ") > 0);

            // Shutdown must unregister the service MBean and must not report an unclean stop in
            // the captured log.
            JRun.shutdown();
            assertFalse(server.isRegistered(axis));
            assertTrue(log.toString(), log.toString().indexOf("did not stop cleanly") < 0);
        } finally {
            // System.err is restored even when an assertion fails, so later tests print to the
            // real stream.
            System.setErr(err);
        }
    }
}
