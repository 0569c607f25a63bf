/*
 * Starts the server on a fresh root under target/ that holds three copies of one small web
 * application: an open directory, a packed.war in the root, and a remote.war named by the
 * deploy.urls property. Each of the three deployment tests waits over plain HTTP until the welcome
 * page answers. It then rewrites the application with the other welcome file, waits for the new
 * page, deletes the application and waits for a 404. The tests share the one server started in
 * start and the HTTP port read from its MBean. The last test checks WatchedURL on its own against
 * a local HTTP server whose Last-Modified header it moves.
 */
package jrun.deployment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.management.ManagementFactory;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.management.ObjectName;

import static org.junit.Assert.*;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import jrun.servlet.ServletEngineService;
import jrun.servlet.WebApplicationService;

import solberel.kernel.JRun;

/**
 * A web application deployed open, as an archive and from a URL, polled every 100 ms; a changed
 * welcome file shows after the redeploy.
 */
public class DeployerServiceTest {

    /**
     * The server root, wiped and rebuilt by start; redeployAndUndeploy deletes the open and packed
     * applications below it.
     */
    static File root = new File("target/deploy-server");
    /**
     * Kept outside the server root, so it can be reached only through the URL given in
     * deploy.urls.
     */
    static File remote = new File("target/deploy-apps/remote.war");
    static int port;

    @BeforeClass
    public static void start() throws Exception {
        // Shut down before deleting, so no server started earlier in this JVM still uses the root
        // that is about to be removed.
        JRun.shutdown();
        DeployerService.delete(root);
        new File(root, "SERVER-INF").mkdirs();
        new File(root, "open/WEB-INF/classes").mkdirs();
        remote.getParentFile().mkdirs();
        File[] files = new File("servers/default/SERVER-INF").listFiles();
        // Copies without REPLACE_EXISTING, which works only because the root was just deleted; an
        // existing target would make the copy throw.
        for (int i = 0; i < files.length; i++)
            Files.copy(files[i].toPath(), new File(root, "SERVER-INF/" + files[i].getName()).toPath());
        // An empty class file, present only so that openModule can move its modification time and
        // expect a reload.
        Files.write(new File(root, "open/WEB-INF/classes/A.class").toPath(), new byte[0]);
        write(new File(root, "open"), "one.html");
        write(new File(root, "packed.war"), "one.html");
        write(remote, "one.html");
        // Both properties are set before JRun.start, and stop clears them again.
        System.setProperty("deploy.interval", "100");
        System.setProperty("deploy.urls", remote.toURI().toURL().toString());
        JRun.start(root);
        // The HTTP port comes from the Port attribute of the :service=WebService MBean, so the
        // test does not have to know the configured port.
        port = ((Integer) ManagementFactory.getPlatformMBeanServer().getAttribute(new ObjectName(":service=WebService"), "Port")).intValue();
    }

    @AfterClass
    public static void stop() {
        JRun.shutdown();
        System.clearProperty("deploy.interval");
        System.clearProperty("deploy.urls");
    }

    /** The web application with that welcome file: an archive, or the files of a directory. */
    static void write(File file, String welcome) throws Exception {
        String[] entries = { "WEB-INF/web.xml", "<web-app><welcome-file-list><welcome-file>" + welcome
                + "</welcome-file></welcome-file-list></web-app>", "one.html", "one", "two.html", "two" };
        // A name ending in .war is written as a zip archive, and any other name as a directory
        // tree with the same entries.
        boolean war = file.getName().endsWith(".war");
        // The archive is built under a .new name and moved over the real name only once it is
        // complete, so a half-written archive is never in place.
        ZipOutputStream zip = war ? new ZipOutputStream(new FileOutputStream(file + ".new")) : null;
        // The entries array holds pairs: an even index is a path and the next index is its
        // content, e.g. "one.html" followed by "one".
        for (int i = 0; i < entries.length; i += 2) {
            if (war) {
                zip.putNextEntry(new ZipEntry(entries[i]));
                zip.write(entries[i + 1].getBytes());
            } else {
                new File(file, entries[i]).getParentFile().mkdirs();
                // In a directory each entry is also written aside as .new and then moved over its
                // real path one at a time.
                Files.write(new File(file, entries[i] + ".new").toPath(), entries[i + 1].getBytes());
                replace(new File(file, entries[i]));
            }
        }
        if (war) {
            zip.close();
            replace(file);
        }
    }

    /** Moves the file written aside in, 10 s newer than the one it replaces. */
    static void replace(File file) throws Exception {
        File written = new File(file + ".new");
        // The new time is taken from the file being replaced; if no file exists yet,
        // lastModified() is 0, so a first write gets 10000 ms and a later write always gets a time
        // 10 s past the old one.
        written.setLastModified(file.lastModified() + 10000);
        // ATOMIC_MOVE swaps the content in one step, so the old or the new file is there at every
        // moment.
        Files.move(written.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    /** Requests path until the response begins with that status and ends with that body. */
    static void await(String path, String status, String body) throws Exception {
        String response;
        do {
            // Pauses before each attempt, and retries with no limit of its own; only the timeout
            // of the calling test stops a request that never matches.
            Thread.sleep(50);
            Socket socket = new Socket("127.0.0.1", port);
            socket.setSoTimeout(5000);
            // HTTP/1.0 without keep-alive makes the server close the connection after the
            // response, which is what lets readAllBytes return.
            socket.getOutputStream().write(("GET " + path + " HTTP/1.0\r\n\r\n").getBytes());
            // ISO-8859-1 maps each byte to one char, so the status line and body compare byte for
            // byte.
            response = new String(socket.getInputStream().readAllBytes(), "ISO-8859-1");
            socket.close();
        } while (!response.startsWith("HTTP/1.0 " + status) || !response.endsWith(body));
    }

    static WebApplicationService webapp(String contextPath) {
        WebApplicationService[] webapps = ServletEngineService.getWebApplications();
        for (int i = 0; i < webapps.length; i++) {
            if (webapps[i].getContextPath().equals(contextPath))
                return webapps[i];
        }
        return null;
    }

    static void redeployAndUndeploy(String name, File file) throws Exception {
        // "\r\n\r\none" matches the blank line that ends the headers followed by a body of exactly
        // "one", the content of one.html.
        await("/" + name + "/", "200", "\r\n\r\none");
        write(file, "two.html");
        await("/" + name + "/", "200", "\r\n\r\ntwo");
        DeployerService.delete(file);
        // The test waits until the engine no longer lists the context, because a request sent
        // earlier could still reach the old application.
        while (webapp("/" + name) != null)
            Thread.sleep(50);
        // An empty body always matches endsWith, so here only the 404 status is checked.
        await("/" + name + "/", "404", "");
    }

    @Test(timeout = 20000)
    public void openModule() throws Exception {
        await("/open/", "200", "\r\n\r\none");
        WebApplicationService webapp = webapp("/open");
        File classFile = new File(root, "open/WEB-INF/classes/A.class");
        // Only the class file's time moves, by 10 s, while its content stays the same.
        classFile.setLastModified(classFile.lastModified() + 10000);
        // A reload is seen as a different WebApplicationService instance at /open; the null check
        // keeps the loop waiting while the context is absent between undeploy and redeploy.
        while (webapp("/open") == webapp || webapp("/open") == null)
            Thread.sleep(50);
        redeployAndUndeploy("open", new File(root, "open"));
    }

    @Test(timeout = 20000)
    public void archiveFile() throws Exception {
        redeployAndUndeploy("packed", new File(root, "packed.war"));
        // After the archive is undeployed, the test also waits for its directory under
        // SERVER-INF/temp/war to be removed.
        while (new File(root, "SERVER-INF/temp/war/packed").exists())
            Thread.sleep(50);
    }

    @Test(timeout = 20000)
    public void archiveURL() throws Exception {
        redeployAndUndeploy("remote", remote);
    }

    /**
     * Milliseconds in whole seconds, so formatting as RFC 1123 (second precision) loses nothing,
     * and the 10000 added later moves the header by exactly 10 s.
     */
    static long modified = 1000000000000L;

    @Test(timeout = 20000)
    public void changeOfAnHttpURLIsSeen() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws java.io.IOException {
                exchange.getResponseHeaders().set("Last-Modified",
                        DateTimeFormatter.RFC_1123_DATE_TIME.format(Instant.ofEpochMilli(modified).atOffset(ZoneOffset.UTC)));
                // A length of -1 sends the headers with no body.
                exchange.sendResponseHeaders(200, -1);
                exchange.close();
            }
        });
        server.start();
        try {
            // The first changed() call is expected to return false, and the one after the header
            // moves is expected to return true.
            WatchedURL watched = new WatchedURL(new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/a.war"), null, null, null);
            assertFalse(watched.changed());
            modified += 10000;
            assertTrue(watched.changed());
            assertTrue(watched.exists());
        } finally {
            server.stop(0);
        }
    }
}
