package jrun.jms.core.persistence;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Vector;

import jrun.jms.core.client.JmsDestination;
import jrun.jms.core.config.PersistenceManagerMetaData;
import jrun.jms.core.message.MessageImpl;
import jrun.jms.core.messagemgr.PersistentMessageHandle;

import solberel.persistence.PersistenceStore;

public abstract class AbstractPersistentAdapter implements PersistentAdapter {

  /**
   * Protected constants for subclasses.
   */
  protected static final int DO_ALL      = 1;
  protected static final int DO_MSGS_ONLY     = 2;

  /**
   * A public limit constant; no code in this class reads it.
   */
  public static final int GET_MESSAGES_LIMIT = 20;

  ////////////////-- internal use only  --////////////////////////////////////

  protected IdGeneratorInterface m_idGenerator = new IdGenerator();

  /**
   * The four stores are left unset here and are expected to be opened by setupPersistentStore().
   */
  protected PersistenceStore m_messagePersistentStore;
  protected PersistenceStore m_consumerPersistentStore;
  protected PersistenceStore m_destinationPersistentStore;
  protected PersistenceStore m_handlePersistentStore;

  /**
   * Package-private constructor, so only classes in this package can extend the adapter.
   */
  AbstractPersistentAdapter() {}


  /**
   * purges Messages from the queue
   *
   * @return  number of messages purged
   *
   * @throws PersistenceException
   */
  public abstract int purgeMessages() throws PersistenceException;


  /**
   * Declared to throw FailedToCreateStoreException, so implementations may recreate a store while
   * clearing.
   */
  public abstract boolean clearMessages() throws FailedToCreateStoreException;

  /**
   * Same exception contract as clearMessages(), applied to the whole database.
   */
  public abstract boolean clearDB() throws FailedToCreateStoreException;

	/**
	 * Counts messages waiting for a named durable subscriber on a destination.
	 */
	public abstract int getDurableConsumerMessageCount(String subscriberName, String destinationName) throws PersistenceException;
	
	/**
	 * Message count for one destination, identified by the topicName argument.
	 */
	public abstract int getQueueMessageCount(String topicName) throws PersistenceException;
		
 /**
  * Gets a list of destinations
  *
  * @return  list of destinations
  *
  * @throws PersistenceException
  */
  public abstract Enumeration getAllDestinations() throws PersistenceException;

 /**
  * Checks if a particular destination exists
  *
  * @return  whether the destination exists
  *
  * @throws PersistenceException
  */
  public abstract boolean checkDestination(String destinationName) throws PersistenceException;

 /**
  * Removes a destination
  *
  * @return  whether the destination was removed
  *
  * @throws PersistenceException
  */
  public abstract boolean removeDestination(String destinationName) throws PersistenceException;

 /**
  * Adds a Destination to the database
  *
  * @return  whether the destination was added
  *
  * @throws PersistenceException
  */
  public abstract boolean addDestination(String destinationName, boolean isTopic) throws PersistenceException;

 /**
  * Gets a list of all durable consumers
  *
  * @return  list of all durable consumers
  *
  * @throws PersistenceException
  */
  public abstract HashMap getAllDurableConsumers() throws PersistenceException;

 /**
  * Gets a list of durable consumers for a specific topic
  *
  * @return  list of durable consumers
  *
  * @throws PersistenceException
  */
  public abstract Enumeration getDurableConsumers(String topicName) throws PersistenceException;

 /**
  * Checks for the existence of a durable consumer
  *
  * @return  whether the durable consumer exists
  *
  * @throws PersistenceException
  */
  public abstract boolean durableConsumerExists(String consumerName) throws PersistenceException;

 /**
  * Removes a durable consumer
  *
  * @return  whether the consumer was removed
  *
  * @throws PersistenceException
  */
  public abstract boolean removeDurableConsumer(String consumerName) throws PersistenceException;

 /**
  * Adds a durable consumer
  *
  * @return  whether the consumer was added
  *
  * @throws PersistenceException
  */
  public abstract boolean addDurableConsumer(String consumerName, String topic) throws PersistenceException;

 /**
  * Gets Persistent Message Handles
  *
  * @return  Persistent Message Handles
  *
  * @throws PersistenceException
  */
  public abstract Vector getMessageHandles(JmsDestination destination, String consumerName) throws PersistenceException;

 /**
  * Removes a Message Handle
  *
  * @return  whether the handle was removed
  *
  * @throws PersistenceException
  */
  public abstract boolean removeMessageHandle(PersistentMessageHandle handle) throws PersistenceException;

 /**
  * removes all Messages_Handles that referenced an expired message
  *
  * @throws PersistenceException
  */
  public abstract int removeExpiredMessageHandles(String topicName) throws PersistenceException;

 /**
  * Updates a Message Handle
  *
  * @return  whether the handle was updated
  *
  * @throws PersistenceException
  */
  public abstract boolean updateMessageHandle(PersistentMessageHandle handle) throws PersistenceException;

 /**
  * Adds a Message Handle
  *
  * @return  whether the Handle was added
  *
  * @throws PersistenceException
  */
  public abstract boolean addMessageHandle(PersistentMessageHandle handle) throws PersistenceException;

 /**
  * Gets the unprocessed messages
  *
  * @return  unprocessed messages
  *
  * @throws PersistenceException
  */
  public abstract Vector getUnprocessedMessages() throws PersistenceException;

 /**
  * Gets messages from a MessageHandle
  *
  * @return  messages
  *
  * @throws PersistenceException
  */
  public abstract Vector getMessages(PersistentMessageHandle handle) throws PersistenceException;

 /**
  * Gets a message by ID
  *
  * @return  message
  *
  * @throws PersistenceException
  */
  public abstract MessageImpl getMessage(String messageId) throws PersistenceException;

	/**
	 * Gets all non-expired messages from a destination.
	 *
	 * @return  messages
	 *
	 * @throws PersistenceException
	 */
	 public abstract Vector getNonExpiredMessages(JmsDestination destination) throws PersistenceException;
	 
	/**
	 * removes all Messages that are expired
	 *
	 * @throws PersistenceException
	 */
	public abstract int removeExpiredMessages() throws PersistenceException;

 /**
  * Removes a Message
  *
  * @return  whether the message was removed
  *
  * @throws PersistenceException
  */
  public abstract boolean removeMessage(String messageId) throws PersistenceException;

 /**
  * Updates a Message
  *
  * @return  whether the message was updated
  *
  * @throws PersistenceException
  */
  public abstract boolean updateMessage(MessageImpl message) throws PersistenceException;

 /**
  * Adds a Message
  *
  * @return  whether the message was added
  *
  * @throws PersistenceException
  */
  public abstract boolean addMessage(MessageImpl message) throws PersistenceException;

 /**
  * Closes the persistent store
  */
  public abstract void closePersistentStore();


 /**
  * Sets up the persistent store
  *
  * @throws FailedToCreateStoreException
  */
  public abstract void setupPersistentStore(PersistenceManagerMetaData pmmd) throws FailedToCreateStoreException;

}
