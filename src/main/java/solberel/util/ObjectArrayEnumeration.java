/*
 * Hands out the elements of an array in order through the Enumeration interface, reading the array
 * it was given.
 */
package solberel.util;

import java.util.Enumeration;
import java.util.NoSuchElementException;

public class ObjectArrayEnumeration implements Enumeration {

    private Object[] array;
    /**
     * Next position to return; it reaches array.length once every element has been handed out.
     */
    private int index;

    public ObjectArrayEnumeration(Object[] array) {
        this.array = array;
    }

    public boolean hasMoreElements() {
        return index < array.length;
    }

    public Object nextElement() {
        if (index >= array.length)
            throw new NoSuchElementException();
        return array[index++];
    }
}
