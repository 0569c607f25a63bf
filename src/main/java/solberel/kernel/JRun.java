package solberel.kernel;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.StandardMBean;

import jrun.deployment.DeployerService;
import jrun.deployment.resource.DataSourceMetaData;
import jrun.deployment.resource.JRunResourcesMetaData;
import jrun.ejb.EJBService;
import jrun.j2ee.J2EEModuleFactory;
import jrun.jms.core.config.ConfigurationManagerService;
import jrun.jms.security.JMSSecurityManager;
import jrun.naming.NamingService;
import jrun.security.JRunSecurityManager;
import jrun.security.JRunUserManager;
import jrun.servlet.http.SSLService;
import jrun.servlet.http.WebService;
import jrun.servlet.security.ServletUsersService;
import jrun.sql.JRunDriver;
import jrun.sql.pool.JDBCManager;
import jrun.transaction.TXDomainService;

import solberel.logger.Logger;
import solberel.logger.LoggerService;
import solberel.pool.ObjectPool;
import solberel.tyrex.tm.TyrexTransactionManager;
import solberel.util.RB;

/**
 * The server: starts its services from a server root and stops them again.
 */
public class JRun {

    private static File serverRoot;
    private static Properties settings = new Properties();
    private static Logger logger;
    private static ArrayList services = new ArrayList();

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println(RB.getString(JRun.class, "JRun.usage"));
            System.exit(2);
        }
        Runtime.getRuntime().addShutdownHook(new Thread() {
            public void run() {
                shutdown();
            }
        });
        start(new File(args[0]));
        // "stop" on standard input ends the server; once standard input is closed (a server started
        // in the background) it runs until it is stopped by a signal.
        java.io.BufferedReader in = new java.io.BufferedReader(new java.io.InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null && !"stop".equals(line.trim())) {
        }
        if (line == null) {
            synchronized (JRun.class) {
                JRun.class.wait();
            }
        }
        System.exit(0);
    }

    public static synchronized void start(File root) throws Exception {
        if (!services.isEmpty())
            return;
        serverRoot = root.getAbsoluteFile();
        settings = new Properties();
        InputStream in = new FileInputStream(new File(serverRoot, "SERVER-INF/jrun.properties"));
        try {
            settings.load(in);
        } finally {
            in.close();
        }
        logger = null;
        // 1. logging, naming, security
        startService(new LoggerService(), "LoggerService");
        startService(new NamingService(), "NamingService");
        NamingService.serverContext.rebind("JRunUserManager",
                startService(new JRunUserManager(), "JRunUserManager"));
        NamingService.serverContext.rebind("JRunSecurityManager",
                startService(new JRunSecurityManager(), "JRunSecurityManager"));
        // 2. the transaction manager; the JDBC pools of jrun-resources.xml, each binding its data
        // source (a pool's transaction domain gets a manager of its own); the jdbc:jrun: driver
        startService(new TXDomainService(new TyrexTransactionManager()), "TransactionService");
        File resourcesFile = new File(serverRoot, "SERVER-INF/jrun-resources.xml");
        if (resourcesFile.exists()) {
            JRunResourcesMetaData resources = new JRunResourcesMetaData();
            resources.parse(resourcesFile);
            for (Iterator i = resources.getDataSources(); i.hasNext();) {
                DataSourceMetaData dataSource = (DataSourceMetaData) i.next();
                String domain = dataSource.getTransactionDomain();
                if (domain != null && TXDomainService.getDomain(domain) == null)
                    startService(new TXDomainService(domain, new TyrexTransactionManager()), "TransactionService-" + domain);
                JDBCManager.getInstance().createPool(dataSource);
            }
        }
        new JRunDriver();
        // 3. JMS configuration and security
        startService(new ConfigurationManagerService(), "ConfigurationManagerService");
        startService(new JMSSecurityManager(), "JMSSecurityManager");
        // 4. the EJB modules of the server root, their homes bound in JNDI
        EJBService ejbService = (EJBService) startService(new EJBService(), "EJBService");
        // the HTTPS listener when the settings name a key store, before the web applications whose
        // security finds it as they start; if it cannot start, the server runs without it
        if (getProperty("web_ssl.keystore", null) != null) {
            SSLService ssl = new SSLService();
            ssl.setKeyStore(path("web_ssl.keystore"));
            ssl.setKeyStorePassword(getProperty("web_ssl.password", null));
            ssl.setTrustStore(path("web_ssl.truststore"));
            try {
                startService(ssl, "SSLService");
            } catch (Exception e) {
                getLogger().logError(RB.getString(JRun.class, "JRun.sslFailed"), e);
            }
        }
        // the users logged in to web applications
        startService(new ServletUsersService(), "ServletUsersService");
        // then its web applications, deployed and watched for change by the deployer
        startService(new DeployerService(new J2EEModuleFactory(ejbService)), "DeployerService");
        // 5. the HTTP listener
        startService(new WebService(), "WebService");
        getLogger().logInfo(RB.getString(JRun.class, "JRun.started", getServerName(), serverRoot));
    }

    /**
     * A path setting, relative to the server root unless absolute.
     */
    private static String path(String key) {
        String path = getProperty(key, null);
        return path == null || new File(path).isAbsolute() ? path : new File(serverRoot, path).getPath();
    }

    public static ServiceAdapter startService(ServiceAdapter service, String name) throws Exception {
        service.setName(name);
        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        ObjectName objectName = objectName(name);
        if (server.isRegistered(objectName))
            server.unregisterMBean(objectName);
        server.registerMBean(new StandardMBean(service, mbeanInterface(service.getClass())), objectName);
        try {
            service.init();
            service.start();
        } catch (Exception e) {
            server.unregisterMBean(objectName);
            throw e;
        }
        synchronized (JRun.class) {
            services.add(service);
        }
        getLogger().logInfo(RB.getString(JRun.class, "JRun.serviceStarted", name));
        return service;
    }

    /**
     * Stops a service that startService started and the shutdown has not yet stopped.
     */
    public static void stopService(ServiceAdapter service) throws Exception {
        synchronized (JRun.class) {
            if (!services.remove(service))
                return;
        }
        service.stop();
        service.destroy();
        ManagementFactory.getPlatformMBeanServer().unregisterMBean(objectName(service.getName()));
    }

    /**
     * A service's name in the MBean server: ":service=" and its name, or the name itself when it
     * has a domain.
     */
    private static ObjectName objectName(String name) throws Exception {
        return new ObjectName(name.indexOf(':') < 0 ? ":service=" + name : name);
    }

    private static Class mbeanInterface(Class clazz) {
        for (Class c = clazz; c != null; c = c.getSuperclass()) {
            ArrayList interfaces = new ArrayList(java.util.Arrays.asList(c.getInterfaces()));
            for (int i = 0; i < interfaces.size(); i++) {
                Class itf = (Class) interfaces.get(i);
                if (itf.getName().equals(c.getName() + "MBean"))
                    return itf;
                interfaces.addAll(java.util.Arrays.asList(itf.getInterfaces()));
            }
        }
        return ServiceMBean.class;
    }

    public static synchronized void shutdown() {
        if (services.isEmpty())
            return;
        for (Enumeration e = JDBCManager.getInstance().getPools(); e.hasMoreElements();)
            ((ObjectPool) e.nextElement()).closeAllResources();
        while (!services.isEmpty()) {
            ServiceAdapter service = (ServiceAdapter) services.get(services.size() - 1);
            try {
                stopService(service);
            } catch (Exception e) {
                getLogger().logError(RB.getString(JRun.class, "JRun.stopFailed", service.getName()), e);
            }
        }
        getLogger().logInfo(RB.getString(JRun.class, "JRun.stopped", getServerName()));
    }

    public static Logger getLogger() {
        if (logger == null)
            logger = new Logger(getServerName() == null ? "jrun" : getServerName());
        return logger;
    }

    public static String getServerName() {
        return settings.getProperty("server.name");
    }

    public static File getServerRoot() {
        return serverRoot;
    }

    public static String getProperty(String key, String defaultValue) {
        return System.getProperty(key, settings.getProperty(key, defaultValue));
    }
}
