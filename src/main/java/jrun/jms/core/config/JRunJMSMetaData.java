/*
 * Models the root of the JMS settings file, holding a jndi element and a server element. Both
 * start as empty objects, so the getters return an object with unset values, not null, when the
 * file lacks either element.
 */
package jrun.jms.core.config;

import solberel.xml.XMLMetaData;

/**
 * JRunJMSMetaData - the JMS settings file: its jndi and server elements.
 */
public class JRunJMSMetaData extends XMLMetaData {

    private JndiMetaData m_jndiMetaData = new JndiMetaData();
    private ServerMetaData m_serverMetaData = new ServerMetaData();

    public JndiMetaData getJndiMetaData() {return m_jndiMetaData;}
    public void setJndi(JndiMetaData jndiMetaData) {m_jndiMetaData = jndiMetaData;}

    public ServerMetaData getServerMetaData() {return m_serverMetaData;}
    public void setServer(ServerMetaData serverMetaData) {m_serverMetaData = serverMetaData;}
}
