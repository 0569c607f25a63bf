package jrun.jms.core.message;

/**
 * MessageImpl - a JMS message as the server stores it.
 */
public class MessageImpl {
}
