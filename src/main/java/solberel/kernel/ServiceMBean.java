package solberel.kernel;

/**
 * The management interface every service of the server has.
 */
public interface ServiceMBean {

    public void init() throws Exception;

    public void start() throws Exception;

    public void stop() throws Exception;

    public void destroy() throws Exception;

    public int getStatus();

    public String getName();
}
