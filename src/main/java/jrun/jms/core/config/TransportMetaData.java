package jrun.jms.core.config;

import solberel.xml.XMLMetaData;

/**
 * TransportMetaData - one transport of the JMS server: its scheme and port.
 */
public class TransportMetaData extends XMLMetaData {

    private String m_scheme = null;
    private int m_port = -1;

    public String getScheme() {return m_scheme;}
    public void setScheme(String scheme) {m_scheme = scheme;}

    public int getPort() {return m_port;}
    public void setPort(int port) {m_port = port;}
}
