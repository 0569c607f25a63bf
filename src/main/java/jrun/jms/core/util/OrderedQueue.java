package jrun.jms.core.util;

import java.util.Comparator;
import java.util.TreeSet;

/**
 * Elements the comparator ranks equal count as duplicates, so adding a second one has no effect.
 */
public class OrderedQueue extends TreeSet {

    // ************************************************
    // Constructors
    // ************************************************
    
    public Object firstElement() {
        // Throws NoSuchElementException when the queue is empty.
        return first();
    }
    
    /**
     * OrderedQueue constructor.
     * @param comparator the comparator that orders the queue
     */
    public OrderedQueue(Comparator comparator) {
        super(comparator);
    }
    
    
    // *************************************************
    // Public methods    
    // *************************************************
    
    /**
     * removeFirstElement
     *
     * @return boolean
     */
    public boolean removeFirstElement() {
        // Also throws on an empty queue; the removal finds the element through the comparator.
        return remove(first());
    }
}
