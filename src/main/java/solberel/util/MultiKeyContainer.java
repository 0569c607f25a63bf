package solberel.util;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

/**
 * Keys with one or more values each, kept in the order they were added.
 */
public class MultiKeyContainer {

    private Hashtable values = new Hashtable();
    private Vector keys = new Vector();

    /**
     * Adds a value under key, after the values it already holds.
     */
    public void add(Object key, Object value) {
        List list = (List) values.get(key);
        if (list == null) {
            values.put(key, list = new ArrayList());
            keys.addElement(key);
        }
        list.add(value);
    }

    /**
     * Replaces the values under key by this one.
     */
    public void put(Object key, Object value) {
        List list = (List) values.get(key);
        if (list != null)
            list.clear();
        add(key, value);
    }

    /**
     * The first value under key, or null.
     */
    public Object get(Object key) {
        List list = (List) values.get(key);
        return list == null ? null : list.get(0);
    }

    /**
     * Every value under key, or null when there is none.
     */
    public String[] getAll(Object key) {
        List list = (List) values.get(key);
        return list == null ? null : (String[]) list.toArray(new String[list.size()]);
    }

    public boolean containsKey(Object key) {
        return values.containsKey(key);
    }

    public Enumeration keys() {
        return ((Vector) keys.clone()).elements();
    }

    public int size() {
        return keys.size();
    }

    public void clear() {
        values.clear();
        keys.clear();
    }
}
