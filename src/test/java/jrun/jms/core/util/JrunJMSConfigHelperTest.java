/*
 * Starts the server from servers/default and checks the values JrunJMSConfigHelper reads from the
 * sample configuration: JNDI client properties, transport ports, hosts, connection factory names,
 * server names and the client ping interval. The second test swaps the configuration's server
 * metadata for an empty one and puts the sample back in a finally block. That restore matters
 * because the configuration object comes from a process-wide ConfigurationManagerService instance,
 * so the other test would otherwise see the empty metadata.
 */
package jrun.jms.core.util;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.Arrays;
import java.util.Properties;

import javax.naming.Context;

import jrun.jms.core.config.ConfigurationManagerService;
import jrun.jms.core.config.JRunJMSMetaData;
import jrun.jms.core.config.ServerMetaData;

import org.junit.BeforeClass;
import org.junit.Test;

import solberel.kernel.JRun;

public class JrunJMSConfigHelperTest {

    @BeforeClass
    public static void startServer() throws Exception {
        JRun.start(new File("servers/default"));
    }

    @Test
    public void answersFromTheSampleConfiguration() {
        // The status of the configuration manager is checked before any helper value is read. The
        // helper's answers come from that manager's configuration.
        assertEquals(3, ConfigurationManagerService.instance().getStatus());
        Properties props = JrunJMSConfigHelper.getJndiClientProps();
        assertEquals("jrun.naming.NamingService", props.getProperty(Context.INITIAL_CONTEXT_FACTORY));
        assertEquals("localhost:8910", props.getProperty(Context.PROVIDER_URL));
        assertEquals(8911, JrunJMSConfigHelper.getPort("tcp"));
        // The "ssl" transport gives -1 in this configuration, while "tcp" has a port.
        assertEquals(-1, JrunJMSConfigHelper.getPort("ssl"));
        assertEquals("localhost", JrunJMSConfigHelper.getServerHost());
        assertEquals("127.0.0.1", JrunJMSConfigHelper.getServerInternalHost());
        assertEquals(Arrays.asList(new String[] {"QueueConnectionFactory", "TopicConnectionFactory"}),
                JrunJMSConfigHelper.getConnectionFactories());
        assertEquals("default-jms-admin", JrunJMSConfigHelper.getJmsAdminServerName());
        assertEquals("default-jms", JrunJMSConfigHelper.getJmsServerName());
        assertEquals(30, JrunJMSConfigHelper.getClientPingInterval());
    }

    @Test
    public void pingIntervalDefaultsToTenOnlyWhenNoneIsConfigured() {
        JRunJMSMetaData config = ConfigurationManagerService.instance().getConfig();
        ServerMetaData sample = config.getServerMetaData();
        try {
            ServerMetaData none = new ServerMetaData();
            // The helper reads the server metadata through the shared configuration, so replacing
            // it here changes what getClientPingInterval returns.
            config.setServer(none);
            // A fresh ServerMetaData has no interval set, and the helper falls back to 10.
            assertEquals(10, JrunJMSConfigHelper.getClientPingInterval());
            none.setClientPingInterval(0);
            // An interval explicitly set to 0 is returned as 0, so 0 is not treated as "unset".
            assertEquals(0, JrunJMSConfigHelper.getClientPingInterval());
        } finally {
            // The original metadata is put back even when an assertion fails.
            config.setServer(sample);
        }
    }
}
