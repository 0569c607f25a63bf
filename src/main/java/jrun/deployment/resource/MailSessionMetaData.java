package jrun.deployment.resource;

import solberel.xml.XMLMetaData;

/**
 * A mail session of the resources descriptor, known by its JNDI name.
 */
public class MailSessionMetaData extends XMLMetaData {

    private String jndiName;

    public String getJNDIName() {
        return jndiName;
    }

    public void setJNDIName(String jndiName) {
        this.jndiName = jndiName;
    }
}
