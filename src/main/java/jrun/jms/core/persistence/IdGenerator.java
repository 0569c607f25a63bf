package jrun.jms.core.persistence;

/**
 * IdGenerator - the id generator a persistent adapter starts with.
 */
public class IdGenerator implements IdGeneratorInterface {
}
