package jrun.deployment.resource;

import solberel.xml.XMLMetaData;

/**
 * A JMS connection factory of the resources descriptor, known by its JNDI name.
 */
public class JmsConnectionFactoryMetaData extends XMLMetaData {

    private String jndiName;

    public String getJNDIName() {
        return jndiName;
    }

    public void setJNDIName(String jndiName) {
        this.jndiName = jndiName;
    }
}
