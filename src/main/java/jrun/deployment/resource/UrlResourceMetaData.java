package jrun.deployment.resource;

import solberel.xml.XMLMetaData;

/**
 * A URL resource of the resources descriptor, known by its JNDI name.
 */
public class UrlResourceMetaData extends XMLMetaData {

    private String jndiName;

    public String getJndiName() {
        return jndiName;
    }

    public void setJndiName(String jndiName) {
        this.jndiName = jndiName;
    }
}
