package jrun.jms.core.persistence;

/**
 * Class to represent a failure of the persistent store
 */
public class PersistenceException extends Exception {
  public PersistenceException() {}
  public PersistenceException(String reason) {
    super(reason);
  }
}
