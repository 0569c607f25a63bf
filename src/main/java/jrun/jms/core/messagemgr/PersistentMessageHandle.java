package jrun.jms.core.messagemgr;

/**
 * PersistentMessageHandle - the stored reference of a consumer to a message.
 */
public class PersistentMessageHandle {
}
