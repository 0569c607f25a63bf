package solberel.kernel;

import java.lang.management.ManagementFactory;
import java.util.Iterator;

import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanServer;
import javax.management.ObjectInstance;
import javax.management.ObjectName;

import solberel.logger.Logger;
import solberel.util.RB;

/**
 * A service's life cycle: status goes 1 initializing, 2 starting, 3 running, 4 stopping,
 * 5 stopped, 0 destroyed.
 */
public class ServiceAdapter implements ServiceMBean {

    protected int status = 0;
    private String name;
    private Logger logger;
    private ServiceAdapter parent;

    public void init() throws Exception {
        updateStatus(1);
    }

    public void start() throws Exception {
        updateStatus(2);
        updateStatus(3);
    }

    public void stop() throws Exception {
        updateStatus(4);
        updateStatus(5);
    }

    public void destroy() throws Exception {
        updateStatus(0);
    }

    public void updateStatus(int status) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }

    public String getName() {
        if (name == null) {
            String className = getClass().getName();
            name = className.substring(className.lastIndexOf('.') + 1);
        }
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Logger getLogger() {
        if (logger == null)
            logger = new Logger(getName());
        return logger;
    }

    /**
     * The service this one is part of, or null for a service of the server.
     */
    public ServiceAdapter getParentService() {
        return parent;
    }

    public void setParentService(ServiceAdapter parent) {
        this.parent = parent;
    }

    /**
     * The registered service of that name (any domain), or null when there is none and it is not
     * required.
     */
    public ObjectInstance findObjectInstance(String name, boolean required) throws Exception {
        Iterator i = ManagementFactory.getPlatformMBeanServer().queryMBeans(new ObjectName("*:service=" + name), null).iterator();
        if (i.hasNext())
            return (ObjectInstance) i.next();
        if (required)
            throw new InstanceNotFoundException(RB.getString(ServiceAdapter.class, "ServiceAdapter.notFound", name));
        return null;
    }

    /**
     * Calls a method of a registered service; a getter without parameters is read as its attribute.
     */
    public Object invokeMethod(ObjectName name, String method, Object[] params, String[] signature) throws Exception {
        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        if (method.startsWith("get") && (params == null || params.length == 0)) {
            try {
                return server.getAttribute(name, method.substring(3));
            } catch (AttributeNotFoundException e) {
            }
        }
        return server.invoke(name, method, params, signature);
    }
}
