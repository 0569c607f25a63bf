package jrun.jms.core.persistence;

/**
 * Class to represent failure to create persistent store
 */
public class FailedToCreateStoreException extends Exception {
  /**
   * Thrown when a persistent store cannot be set up or recreated.
   */
  public FailedToCreateStoreException() {}
  public FailedToCreateStoreException(String reason) {
    super(reason);
  }
}
