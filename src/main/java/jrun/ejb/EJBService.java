package jrun.ejb;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.transaction.TransactionManager;

import jrun.ejb.metadata.EJBJarMetaData;
import jrun.ejb.metadata.EJBMetaData;
import jrun.ejb.metadata.SessionMetaData;
import jrun.naming.NamingService;

import solberel.kernel.JRun;
import solberel.kernel.ServiceAdapter;
import solberel.util.CompositeClassLoaderChild;
import solberel.util.RB;

/**
 * Deploys the EJB modules that the deployer hands it: each a directory with a META-INF/ejb-jar.xml,
 * whose classes lie in the directory itself. Every session bean gets a container that binds its homes
 * in JNDI.
 */
public class EJBService extends ServiceAdapter {

    // module directory -> the containers of its beans
    private HashMap modules = new HashMap();

    public void stop() throws Exception {
        Iterator i = new ArrayList(modules.keySet()).iterator();
        while (i.hasNext())
            undeploy((File) i.next());
        super.stop();
    }

    /**
     * Deploys the module in that directory with a class loader of its own; returns its metadata.
     */
    public synchronized EJBJarMetaData deploy(File dir) throws Exception {
        dir = dir.getAbsoluteFile();
        ClassLoader loader = new CompositeClassLoaderChild(new URL[] { dir.toURI().toURL() }, getClass().getClassLoader());
        List containers = new ArrayList();
        modules.put(dir, containers);
        Thread thread = Thread.currentThread();
        ClassLoader old = thread.getContextClassLoader();
        thread.setContextClassLoader(loader);
        EJBJarMetaData ejbJar = new EJBJarMetaData();
        try {
            ejbJar.setTemporaryDirectory(new File(JRun.getServerRoot(), "SERVER-INF/temp/" + dir.getName()));
            ejbJar.parse(new File(dir, "META-INF/ejb-jar.xml"));
            ejbJar.init();
            TransactionManager tm = (TransactionManager) NamingService.serverContext.lookup("TransactionManager");
            for (Iterator i = ejbJar.getEnterpriseBeans(); i.hasNext();) {
                EJBMetaData bean = (EJBMetaData) i.next();
                if (bean.isSession()) {
                    EJBContainer container = new ClientInvokableContainer(dir.getName(), (SessionMetaData) bean, loader, tm);
                    container.start();
                    containers.add(container);
                }
            }
        } finally {
            thread.setContextClassLoader(old);
        }
        getLogger().logInfo(RB.getString(this, "EJBService.deployed", dir, new Integer(containers.size())));
        return ejbJar;
    }

    /**
     * Stops the containers of the module in that directory and unbinds their homes.
     */
    public synchronized void undeploy(File dir) throws Exception {
        List containers = (List) modules.remove(dir.getAbsoluteFile());
        for (int i = 0; containers != null && i < containers.size(); i++)
            ((EJBContainer) containers.get(i)).stop();
    }
}
