package jrun.deployment.resource;

import solberel.xml.XMLMetaData;

/**
 * A JMS destination of the resources descriptor, known by its destination name.
 */
public class JmsDestinationMetaData extends XMLMetaData {

    private String destinationName;

    public String getDestinationName() {
        return destinationName;
    }

    public void setDestinationName(String destinationName) {
        this.destinationName = destinationName;
    }
}
