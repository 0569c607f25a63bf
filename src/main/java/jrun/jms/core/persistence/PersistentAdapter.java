package jrun.jms.core.persistence;

/**
 * PersistentAdapter - a store for JMS messages, destinations and durable consumers.
 */
public interface PersistentAdapter {
}
