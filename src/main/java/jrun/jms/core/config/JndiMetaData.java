package jrun.jms.core.config;

import java.util.Properties;

import javax.naming.Context;

import solberel.xml.XMLMetaData;

/**
 * JndiMetaData - the JNDI settings a JMS client uses to reach the server.
 */
public class JndiMetaData extends XMLMetaData {

    private String m_initialContextFactory = null;
    private String m_providerURL = null;

    public void setInitialContextFactory(String factory) {m_initialContextFactory = factory;}
    public void setProviderUrl(String url) {m_providerURL = url;}

    /**
     * Only the settings that are configured are put into the properties.
     */
    public Properties getJndiProperties() {
        Properties _props = new Properties();
        if (m_initialContextFactory != null)
            _props.setProperty(Context.INITIAL_CONTEXT_FACTORY, m_initialContextFactory);
        if (m_providerURL != null)
            _props.setProperty(Context.PROVIDER_URL, m_providerURL);
        return _props;
    }
}
