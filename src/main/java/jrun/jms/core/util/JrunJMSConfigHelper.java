package jrun.jms.core.util;

import java.util.ArrayList;
import java.util.Properties;

import jrun.jms.core.config.ConfigurationManagerService;
import jrun.jms.core.config.JRunJMSMetaData;

/**
 * JrunJMSConfigHelper helps the admin objects to retrieve config 
 * information so that they don't need to parse the xml themselves.
 *
 */
public class JrunJMSConfigHelper {

    /**
     * getJndiClientProps
     *
     * @return Properties
     */
    public static Properties getJndiClientProps() {
        // Nothing is cached here; every helper asks ConfigurationManagerService.instance() for the
        // config again on each call.
        JRunJMSMetaData _metaData = ConfigurationManagerService.instance().getConfig();
        return _metaData.getJndiMetaData().getJndiProperties();
    }

    /**
     * getPort
     *
     * @param scheme
     * @return int
     */
    public static int getPort(String scheme) {

        // The port is resolved per transport scheme by the configuration service, and this helper
        // adds no default of its own.
        return ConfigurationManagerService.instance().getTransportPort(scheme);

    }

    /**
     * getServerHost
     *
     * @return String
     */
    public static String getServerHost() {
        JRunJMSMetaData _metaData = ConfigurationManagerService.instance().getConfig();
        return _metaData.getServerMetaData().getServerHost();
    }


    /**
     * Returns the internal host of the server.
     */
    
    public static String getServerInternalHost() {
        JRunJMSMetaData _metaData = ConfigurationManagerService.instance().getConfig();
        return _metaData.getServerMetaData().getServerInternalHost();   
    }

    /**
     * This method returns a List with the connection factories defined in the config.
     *
     * @return ArrayList
     */
    public static ArrayList getConnectionFactories() {
        // Callers get exactly the list the server metadata returns, with nothing filtered or added
        // here.
        ArrayList _conFactories = null;
        JRunJMSMetaData _metaData = ConfigurationManagerService.instance().getConfig();
        _conFactories = _metaData.getServerMetaData().getConnectionFactories();
        return _conFactories;
    }

    /**
     * getJmsAdminServerName
     *
     * @return String
     */
    public static String getJmsAdminServerName() {
        return ConfigurationManagerService.instance().getAdminServerName();
    }

    /**
     * getJmsServerName
     *
     * @return String
     */
    public static String getJmsServerName() {
        return ConfigurationManagerService.instance().getServerName();
    }

    /**
     * getClientPingInterval
     *
     * @return the configured ping interval, or 10 if none is configured
     */
    public static int getClientPingInterval() {
        JRunJMSMetaData _metaData = ConfigurationManagerService.instance().getConfig();
        // This fallback applies only when the server metadata has no ping interval; a configured
        // value, even zero or negative, replaces it unchanged.
        int interval = 10;
        if (_metaData.getServerMetaData().hasClientPingInterval())
            interval = _metaData.getServerMetaData().getClientPingInterval();
        return interval;
    }
    
    
}
