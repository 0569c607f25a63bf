package jrun.jms.core.persistence;

/**
 * IdGeneratorInterface - hands out the ids of a persistent adapter.
 */
public interface IdGeneratorInterface {
}
