package jrun.jms.core.client;

import javax.jms.Destination;

/**
 * JmsDestination - a queue or topic of the JMS server.
 */
public class JmsDestination implements Destination {
}
