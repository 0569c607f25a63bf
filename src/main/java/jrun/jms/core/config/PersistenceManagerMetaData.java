package jrun.jms.core.config;

/**
 * PersistenceManagerMetaData - the settings handed to a persistent adapter's store.
 */
public class PersistenceManagerMetaData {
}
