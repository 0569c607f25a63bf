package solberel.kernel;

import solberel.logger.Logger;

/**
 * A service's life cycle: status goes 1 initializing, 2 starting, 3 running, 4 stopping,
 * 5 stopped, 0 destroyed.
 */
public class ServiceAdapter implements ServiceMBean {

    protected int status = 0;
    private String name;
    private Logger logger;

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
}
