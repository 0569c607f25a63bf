/*
 * Management operations for the Axis service on top of ServiceMBean; JRun.startService exposes a
 * service through the interface named after its class plus "MBean".
 */
package solberel.axis;

import org.apache.axis.AxisFault;

import solberel.kernel.ServiceMBean;

public interface AxisServiceMBean extends ServiceMBean {

    public String getParentName();

    public void setParentName(String parent);

    public String getWebInfPath();

    public void setWebInfPath(String path);

    public void restart();

    public String listConfiguration() throws AxisFault;

    public void startWebService(String serviceName);

    public void stopWebService(String serviceName);
}
