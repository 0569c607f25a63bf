package solberel.persistence;

/**
 * PersistenceStore - a store that objects are persisted into.
 */
public interface PersistenceStore {
}
