package jrun.deployment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.management.ManagementFactory;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.management.ObjectName;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import jrun.servlet.ServletEngineService;
import jrun.servlet.WebApplicationService;

import solberel.kernel.JRun;

import static org.junit.Assert.*;

/**
 * A server whose root holds the test web application src/test/deploytest open (/open) and as an
 * archive (/packed.war), and deploys it from a file URL (/remote.war), polled every 100 ms. A
 * change of the welcome file in web.xml shows after the redeploy.
 */
public class DeployerServiceTest {

    static File root = new File("target/deploy-server");
    static File remote = new File("target/deploy-apps/remote.war");
    static int port;

    @BeforeClass
    public static void start() throws Exception {
        JRun.shutdown();
        delete(root);
        new File(root, "SERVER-INF").mkdirs();
        remote.getParentFile().mkdirs();
        File[] files = new File("servers/default/SERVER-INF").listFiles();
        for (int i = 0; i < files.length; i++)
            Files.copy(files[i].toPath(), new File(root, "SERVER-INF/" + files[i].getName()).toPath());
        copy(new File("src/test/deploytest"), new File(root, "open"));
        new File(root, "open/WEB-INF/classes/x").mkdirs();
        Files.write(new File(root, "open/WEB-INF/classes/x/A.class").toPath(), new byte[0]);
        write(new File(root, "packed.war"), "one.html");
        write(remote, "one.html");
        System.setProperty("deploy.interval", "100");
        System.setProperty("deploy.urls", remote.toURI().toURL().toString());
        JRun.start(root);
        port = ((Integer) ManagementFactory.getPlatformMBeanServer().getAttribute(new ObjectName(":service=WebService"), "Port")).intValue();
    }

    @AfterClass
    public static void stop() {
        JRun.shutdown();
        System.clearProperty("deploy.interval");
        System.clearProperty("deploy.urls");
    }

    static void delete(File file) {
        File[] files = file.listFiles();
        for (int i = 0; files != null && i < files.length; i++)
            delete(files[i]);
        file.delete();
    }

    static void copy(File from, File to) throws Exception {
        to.mkdirs();
        File[] files = from.listFiles();
        for (int i = 0; i < files.length; i++) {
            if (files[i].isDirectory())
                copy(files[i], new File(to, files[i].getName()));
            else
                Files.copy(files[i].toPath(), new File(to, files[i].getName()).toPath());
        }
    }

    /**
     * Writes the test web application with that welcome file: an archive in its place, or its
     * web.xml in an open directory, made aside and moved in, 10 s newer than before.
     */
    static void write(File file, String welcome) throws Exception {
        String webXml = new String(Files.readAllBytes(new File("src/test/deploytest/WEB-INF/web.xml").toPath()), "UTF-8")
                .replace("one.html", welcome);
        File target = file.isDirectory() ? new File(file, "WEB-INF/web.xml") : file;
        File temp = new File(target.getPath() + ".new");
        if (target == file) {
            ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(temp));
            String[] names = { "WEB-INF/web.xml", "one.html", "two.html" };
            for (int i = 0; i < names.length; i++) {
                zip.putNextEntry(new ZipEntry(names[i]));
                zip.write(i == 0 ? webXml.getBytes("UTF-8") : Files.readAllBytes(new File("src/test/deploytest/" + names[i]).toPath()));
            }
            zip.close();
        } else {
            Files.write(temp.toPath(), webXml.getBytes("UTF-8"));
        }
        temp.setLastModified(target.lastModified() + 10000);
        Files.move(temp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    /** Requests path until the response begins with that status and ends with that body. */
    static void await(String path, String status, String body) throws Exception {
        String response;
        do {
            Thread.sleep(50);
            Socket socket = new Socket("127.0.0.1", port);
            socket.setSoTimeout(5000);
            socket.getOutputStream().write(("GET " + path + " HTTP/1.0\r\n\r\n").getBytes());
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

    /**
     * A changed web.xml or archive is redeployed; a removed one is undeployed.
     */
    static void redeployAndUndeploy(String name, File file) throws Exception {
        await("/" + name + "/", "200", "\r\n\r\none\n");
        write(file, "two.html");
        await("/" + name + "/", "200", "\r\n\r\ntwo\n");
        delete(file);
        while (webapp("/" + name) != null)
            Thread.sleep(50);
        await("/" + name + "/", "404", "");
    }

    @Test(timeout = 20000)
    public void openModule() throws Exception {
        File dir = new File(root, "open");
        await("/open/", "200", "\r\n\r\none\n");
        WebApplicationService webapp = webapp("/open");
        File classFile = new File(dir, "WEB-INF/classes/x/A.class");
        classFile.setLastModified(classFile.lastModified() + 10000);
        while (webapp("/open") == webapp || webapp("/open") == null)
            Thread.sleep(50);
        redeployAndUndeploy("open", dir);
    }

    @Test(timeout = 20000)
    public void archiveFile() throws Exception {
        redeployAndUndeploy("packed", new File(root, "packed.war"));
        assertFalse(new File(root, "SERVER-INF/temp/war/packed").exists());
    }

    @Test(timeout = 20000)
    public void archiveURL() throws Exception {
        redeployAndUndeploy("remote", remote);
        assertFalse(new File(root, "SERVER-INF/temp/war/remote").exists());
    }
}
