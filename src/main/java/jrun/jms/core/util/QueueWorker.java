package jrun.jms.core.util;

/**
 * This class allows execution over each value in the queue.
 *
 */
public interface QueueWorker {

    /**
     * Executes this plugin using the value in the queue.
     * @param value
     */
    public void execute(Object value);
}
