/*
 * Starts the server and builds a temporary web application named "jsptest" whose pages cover tags,
 * includes, error pages, failures, forwards and re-translation. It registers that application as a
 * service and reads the Web service's port through JMX. Each test fetches one page with a raw
 * HTTP/1.0 request and compares the body text after the blank line. Some tests write their own
 * pages after startup, relying on the engine to pick up new or changed files on the next request.
 */
package jrun.jsp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.net.Socket;
import java.nio.file.Files;

import javax.management.ObjectName;

import org.junit.BeforeClass;
import org.junit.Test;

import jrun.servlet.WebApplicationService;

import solberel.kernel.JRun;

/**
 * Pages of the started server over a socket: the sample application's hello.jsp and a test web
 * application "jsptest" whose pages the test writes.
 */
public class JSPTest {

    /**
     * The root of the jsptest application; write resolves page paths against it.
     */
    static File app;
    static int port;

    static void write(String path, String text) throws Exception {
        File f = new File(app, path);
        // Creates folders such as WEB-INF/jst for the first file written into them.
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes("UTF-8"));
    }

    @BeforeClass
    public static void start() throws Exception {
        JRun.start(new File("servers/default"));
        // The folder is named jsptest inside a fresh temporary directory, so it is reached under
        // /jsptest.
        app = new File(Files.createTempDirectory("jsp").toFile(), "jsptest");
        write("WEB-INF/web.xml", "<web-app/>");
        // A JSP in WEB-INF/jst that tag.jsp uses as tag t:path. It prints the include servlet path
        // that is set while the tag runs.
        write("WEB-INF/jst/path.jsp", "<%= request.getAttribute(\"javax.servlet.include.servlet_path\") %>");
        write("tag.jsp", "<%@ taglib prefix=\"t\" uri=\"/WEB-INF/jst\" %><t:path/> "
                + "<%= request.getAttribute(\"javax.servlet.include.servlet_path\") %> <% pageContext.include(\"inc.jsp\"); %>!");
        write("inc.jsp", "inc");
        // Throws after writing "before", so the output must come from error.jsp alone.
        write("fails.jsp", "<%@ page errorPage=\"error.jsp\" %>before<% if (true) throw new IllegalStateException(\"boom\"); %>");
        write("error.jsp", "error: <%= pageContext.getException().getMessage() %>");
        // The null dereference sits on the fourth line of the page, which the 500 response must
        // report.
        write("broken.jsp", "line 1\nline 2\n<% String s = null;\n s.length(); %>\n");
        JRun.startService(new WebApplicationService(app), "ServletEngineService:service=jsptest");
        port = ((Integer) ManagementFactory.getPlatformMBeanServer().getAttribute(new ObjectName(":service=WebService"), "Port")).intValue();
    }

    static String get(String path) throws Exception {
        Socket socket = new Socket("127.0.0.1", port);
        try {
            // The long read timeout leaves room for a page to be translated on its first request.
            socket.setSoTimeout(30000);
            socket.getOutputStream().write(("GET " + path + " HTTP/1.0\r\n\r\n").getBytes("ISO-8859-1"));
            InputStream in = socket.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The connection is HTTP/1.0 without keep-alive, so the response ends when the server
            // closes the socket.
            for (int b; (b = in.read()) >= 0;)
                out.write(b);
            return out.toString("ISO-8859-1");
        } finally {
            socket.close();
        }
    }

    static String body(String path) throws Exception {
        String response = get(path);
        // If the response has no blank line, indexOf gives -1 and the body starts at index 3.
        return response.substring(response.indexOf("\r\n\r\n") + 4);
    }

    @Test(timeout = 120000)
    public void pageWithScriptletsAndTag() throws Exception {
        // hello.jsp belongs to the sample application at the root context.
        assertEquals("Hello Ann! ANN 42", body("/hello.jsp?who=Ann").trim());
    }

    @Test(timeout = 120000)
    public void tagRestoresIncludeAttributesAndPageIncludes() throws Exception {
        // Inside the tag the include servlet path is set; after the tag it is null again, and the
        // include of inc.jsp follows.
        assertEquals("/WEB-INF/jst/path.jsp null inc!", body("/jsptest/tag.jsp"));
    }

    @Test(timeout = 120000)
    public void exceptionGoesToErrorPage() throws Exception {
        assertEquals("error: boom", body("/jsptest/fails.jsp"));
    }

    @Test(timeout = 120000)
    public void uncaughtExceptionReportsPageLine() throws Exception {
        String response = get("/jsptest/broken.jsp");
        assertTrue(response, response.startsWith("HTTP/1.0 500"));
        assertTrue(response, response.indexOf("/broken.jsp at line 4") > 0);
    }

    @Test(timeout = 120000)
    public void forwardEndsTheResponse() throws Exception {
        write("forward.jsp", "not this<% pageContext.forward(\"/target.jsp?x=7\"); %>nor this");
        write("target.jsp", "target x=<%= request.getParameter(\"x\") %>");
        // Text written before and after the forward must not appear in the response.
        assertEquals("target x=7", body("/jsptest/forward.jsp"));
    }

    @Test(timeout = 120000)
    public void changedPageIsTranslatedAgain() throws Exception {
        write("changed.jsp", "one");
        assertEquals("one", body("/jsptest/changed.jsp"));
        write("changed.jsp", "two");
        // The modification time is set 2 seconds ahead so the second write counts as newer even on
        // file systems with coarse timestamps.
        new File(app, "changed.jsp").setLastModified(System.currentTimeMillis() + 2000);
        assertEquals("two", body("/jsptest/changed.jsp"));
    }
}
