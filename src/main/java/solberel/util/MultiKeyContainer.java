package solberel.util;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.StringTokenizer;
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
        List list = (List) values.get(key(key));
        if (list == null) {
            values.put(key(key), list = new ArrayList());
            keys.addElement(key);
        }
        list.add(value);
    }

    /**
     * Replaces the values under key by this one.
     */
    public void put(Object key, Object value) {
        List list = (List) values.get(key(key));
        if (list != null)
            list.clear();
        add(key, value);
    }

    /**
     * The first value under key, or null.
     */
    public Object get(Object key) {
        List list = (List) values.get(key(key));
        return list == null ? null : list.get(0);
    }

    /**
     * Every value under key, or null when there is none.
     */
    public String[] getAll(Object key) {
        List list = (List) values.get(key(key));
        return list == null ? null : (String[]) list.toArray(new String[list.size()]);
    }

    public boolean containsKey(Object key) {
        return values.containsKey(key(key));
    }

    /**
     * The key values are stored under; a subclass may fold keys that count as equal.
     */
    protected Object key(Object key) {
        return key;
    }

    /**
     * Adds the name=value pairs of a query string, decoded with enc (UTF-8 when null).
     */
    public void addQueryString(String query, String enc) throws UnsupportedEncodingException {
        if (query == null)
            return;
        if (enc == null)
            enc = "UTF-8";
        StringTokenizer st = new StringTokenizer(query, "&");
        while (st.hasMoreTokens()) {
            String pair = st.nextToken();
            int eq = pair.indexOf('=');
            add(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), enc),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), enc));
        }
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
