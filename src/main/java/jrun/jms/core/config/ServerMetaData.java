/*
 * Holds the server element of the JMS settings: the server and admin server names, the external
 * and internal hosts, an optional client ping interval, the transports and the connection factory
 * JNDI names. The two lists are returned live, so callers like ConfigurationManagerService iterate
 * them directly.
 */
package jrun.jms.core.config;

import java.util.ArrayList;

import solberel.xml.XMLMetaData;

/**
 * ServerMetaData - the JMS server's names, hosts, transports and connection factories.
 */
public class ServerMetaData extends XMLMetaData {

    private String m_serverName = null;
    private String m_adminServerName = null;
    private String m_serverHost = null;
    private String m_serverInternalHost = null;
    /**
     * Tells a configured ping interval apart from none, since 0 would otherwise be ambiguous.
     */
    private boolean m_hasClientPingInterval = false;
    private int m_clientPingInterval = 0;
    private ArrayList m_transports = new ArrayList();
    private ArrayList m_connectionFactories = new ArrayList();

    public String getServerName() {return m_serverName;}
    public void setServerName(String name) {m_serverName = name;}

    public String getAdminServerName() {return m_adminServerName;}
    public void setAdminServerName(String name) {m_adminServerName = name;}

    public String getServerHost() {return m_serverHost;}
    public void setServerHost(String host) {m_serverHost = host;}

    public String getServerInternalHost() {return m_serverInternalHost;}
    public void setServerInternalHost(String host) {m_serverInternalHost = host;}

    public boolean hasClientPingInterval() {return m_hasClientPingInterval;}
    public int getClientPingInterval() {return m_clientPingInterval;}
    /**
     * Setting any value, even 0, marks the interval as configured.
     */
    public void setClientPingInterval(int interval) {
        m_clientPingInterval = interval;
        m_hasClientPingInterval = true;
    }

    /**
     * The list itself is returned, not a copy, so callers see and can change the stored
     * transports.
     */
    public ArrayList getTransports() {return m_transports;}
    public void addTransport(TransportMetaData transport) {m_transports.add(transport);}

    public ArrayList getConnectionFactories() {return m_connectionFactories;}
    /**
     * Connection factories are stored only as their JNDI name strings.
     */
    public void addConnectionFactory(String jndiName) {m_connectionFactories.add(jndiName);}
}
