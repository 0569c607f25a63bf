/*
 * Runs as a server service that loads the JMS settings file under the server root during init and,
 * once started, publishes itself through a static accessor. Other JMS parts then read ports,
 * server names and the whole parsed configuration through it. Lookups need init to have completed,
 * since they read m_config without a null check.
 */
package jrun.jms.core.config;

import java.io.File;
import java.util.Iterator;

import solberel.kernel.JRun;
import solberel.kernel.ServiceAdapter;
import solberel.util.RB;

/**
 * ConfigurationManagerService reads the JMS settings file of the server root and answers
 * the configuration lookups of the JMS parts.
 */
public class ConfigurationManagerService extends ServiceAdapter {

    public static final String CONFIG_FILE = "SERVER-INF/jrun-jms.xml";

    /**
     * Shared across the process; it is set in start and cleared in stop, so instance() returns
     * null before start and after stop.
     */
    private static ConfigurationManagerService m_instance = null;

    private JRunJMSMetaData m_config = null;

    public static ConfigurationManagerService instance() {
        return m_instance;
    }

    public void init() throws Exception {
        super.init();
        File _file = new File(JRun.getServerRoot(), CONFIG_FILE);
        JRunJMSMetaData _config = new JRunJMSMetaData();
        // Parsing into a local first means a failure throws before m_config is touched.
        _config.parse(_file);
        m_config = _config;
    }

    public void start() throws Exception {
        super.start();
        m_instance = this;
        // The server name comes from the just-parsed configuration, which is why this runs after
        // init.
        getLogger().logInfo(RB.getString(this, "jms.config.Started", getServerName(), CONFIG_FILE));
    }

    public void stop() throws Exception {
        // Cleared only when this service is the one published, so stopping another instance leaves
        // the published one alone.
        if (m_instance == this)
            m_instance = null;
        super.stop();
    }

    public JRunJMSMetaData getConfig() {
        return m_config;
    }

    /**
     * Returns the port configured for the transport scheme, or -1 when the scheme has none.
     */
    public int getTransportPort(String scheme) {
        Iterator _it = m_config.getServerMetaData().getTransports().iterator();
        while (_it.hasNext()) {
            TransportMetaData _transport = (TransportMetaData) _it.next();
            // Scheme matching ignores case and the first matching transport wins; the -1 result is
            // also the port a transport reports when none was set.
            if (_transport.getScheme().equalsIgnoreCase(scheme))
                return _transport.getPort();
        }
        return -1;
    }

    public String getAdminServerName() {
        return m_config.getServerMetaData().getAdminServerName();
    }

    public String getServerName() {
        return m_config.getServerMetaData().getServerName();
    }
}
