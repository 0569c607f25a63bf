package jrun.deployment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import jrun.j2ee.J2EEModuleFactory;

import solberel.kernel.JRun;
import solberel.kernel.ServiceAdapter;
import solberel.util.RB;

/**
 * Deploys the modules of the server root, EJB modules first: each open directory with a
 * descriptor, watched over its descriptors and class files, and each archive (.war, .jar),
 * expanded into SERVER-INF/temp and watched as a file; then the archives at the URLs of the
 * deploy.urls setting, watched as URLs. Every deploy.interval ms it redeploys a changed
 * deployment and undeploys one that is gone. It locks the server (JRun.class), which the start
 * and the shutdown hold while they run it.
 */
public class DeployerService extends ServiceAdapter {

    private final J2EEModuleFactory factory;
    private final Vector deployments = new Vector();
    private Timer timer;

    public DeployerService(J2EEModuleFactory factory) {
        this.factory = factory;
    }

    public void start() throws Exception {
        updateStatus(2);
        File[] files = JRun.getServerRoot().listFiles();
        Arrays.sort(files);
        for (int ejb = 1; ejb >= 0; ejb--) {
            for (int i = 0; i < files.length; i++) {
                String name = files[i].getName();
                boolean isEJB = name.endsWith(".jar") || new File(files[i], "META-INF/ejb-jar.xml").isFile();
                if (ejb == 1 ? isEJB : !isEJB && (name.endsWith(".war") || new File(files[i], "WEB-INF/web.xml").isFile()))
                    deploy(files[i], null);
            }
        }
        StringTokenizer urls = new StringTokenizer(JRun.getProperty("deploy.urls", ""), " ,");
        while (urls.hasMoreTokens())
            deploy(null, new URL(urls.nextToken()));
        long interval = Long.parseLong(JRun.getProperty("deploy.interval", "5000"));
        timer = new Timer(true);
        timer.schedule(new TimerTask() {
            public void run() {
                poll();
            }
        }, interval, interval);
        super.start();
    }

    public void stop() throws Exception {
        updateStatus(4);
        timer.cancel();
        synchronized (JRun.class) {
            for (int i = deployments.size() - 1; i >= 0; i--)
                undeploy((WatchedDeployment) deployments.get(i));
            deployments.clear();
        }
        super.stop();
    }

    /**
     * Deploys a file or directory of the server root, or else an archive at a URL; logs a
     * failure.
     */
    private void deploy(File file, URL url) {
        try {
            deployments.add(watch(file, url));
        } catch (Exception e) {
            getLogger().logError(RB.getString(this, "DeployerService.deployFailed", file == null ? (Object) url : file), e);
        }
    }

    private WatchedDeployment watch(File file, URL url) throws Exception {
        if (file == null) {
            File temp = expand(url.openStream(), url.getPath());
            return new WatchedURL(url, factory.createJ2EEModules(temp), factory, temp);
        }
        file = file.getAbsoluteFile();
        if (file.isDirectory()) {
            Collection resources = new ArrayList();
            addResources(file, resources);
            return new WatchedOpenModule(file.toURL(), file, factory.createJ2EEModules(file), factory, resources);
        }
        File temp = expand(new FileInputStream(file), file.getName());
        return new WatchedFile(file.toURL(), file, factory.createJ2EEModules(temp), factory, temp);
    }

    /**
     * The descriptors, classes and libraries of an open module.
     */
    private static void addResources(File dir, Collection resources) throws IOException {
        File[] files = dir.listFiles();
        for (int i = 0; i < files.length; i++) {
            String name = files[i].getName();
            if (files[i].isDirectory())
                addResources(files[i], resources);
            else if (name.equals("web.xml") || name.equals("ejb-jar.xml") || name.endsWith(".class") || name.endsWith(".jar"))
                resources.add(files[i].toURL());
        }
    }

    /**
     * Expands an archive into SERVER-INF/temp/ and its extension, in a directory named as the
     * archive without it.
     */
    private static File expand(InputStream in, String path) throws IOException {
        String name = path.substring(path.lastIndexOf('/') + 1);
        File dir = new File(JRun.getServerRoot(), "SERVER-INF/temp/" + name.substring(name.lastIndexOf('.') + 1) + "/"
                + name.substring(0, name.lastIndexOf('.')));
        delete(dir);
        ZipInputStream zip = new ZipInputStream(in);
        try {
            byte[] buffer = new byte[8192];
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                File file = new File(dir, entry.getName());
                if (entry.isDirectory())
                    continue;
                file.getParentFile().mkdirs();
                OutputStream out = new FileOutputStream(file);
                try {
                    int n;
                    while ((n = zip.read(buffer)) > 0)
                        out.write(buffer, 0, n);
                } finally {
                    out.close();
                }
            }
        } finally {
            zip.close();
        }
        return dir;
    }

    static void delete(File file) {
        File[] files = file.listFiles();
        for (int i = 0; files != null && i < files.length; i++)
            delete(files[i]);
        file.delete();
    }

    /**
     * Redeploys each changed deployment that still exists and undeploys each that is gone.
     */
    void poll() {
        synchronized (JRun.class) {
            for (Iterator i = new ArrayList(deployments).iterator(); status == 3 && i.hasNext();) {
                WatchedDeployment deployment = (WatchedDeployment) i.next();
                try {
                    if (!deployment.changed())
                        continue;
                    deployments.remove(deployment);
                    undeploy(deployment);
                    if (deployment.exists()) {
                        getLogger().logInfo(RB.getString(this, "DeployerService.redeploy", deployment));
                        deploy(deployment instanceof WatchedURL ? null : new File(deployment.getURL().getFile()), deployment.getURL());
                    } else {
                        getLogger().logInfo(RB.getString(this, "DeployerService.undeployed", deployment));
                    }
                } catch (Exception e) {
                    getLogger().logError(RB.getString(this, "DeployerService.undeployFailed", deployment), e);
                }
            }
        }
    }

    private void undeploy(WatchedDeployment deployment) throws Exception {
        File temp = deployment.getTempFile();
        deployment.getFactory().destroyJ2EEModules(deployment.getJ2EEModules(), temp == null ? new File(deployment.getURL().getFile()) : temp);
        if (temp != null)
            delete(temp);
    }
}
