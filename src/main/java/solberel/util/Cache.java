package solberel.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps the last fetched values, at most size of them; a subclass fetches a missing one.
 */
public abstract class Cache {

    private Map entries;

    public Cache(final int size) {
        entries = new LinkedHashMap(size, 0.75f, true) {
            protected boolean removeEldestEntry(Map.Entry eldest) {
                return size() > size;
            }
        };
    }

    protected abstract Object fetch(Object key);

    public synchronized Object get(Object key) {
        Object value = entries.get(key);
        if (value == null) {
            value = fetch(key);
            if (value != null)
                entries.put(key, value);
        }
        return value;
    }
}
