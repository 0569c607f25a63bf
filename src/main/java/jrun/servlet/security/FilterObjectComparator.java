package jrun.servlet.security;

import java.util.Comparator;

import jrun.servlet.FilterObject;

/**
 * Orders security filters: the more specific url pattern first (an exact path, then the longer
 * path prefix, then an extension, then "/"), then by pattern and filter name.
 */
public class FilterObjectComparator implements Comparator
{
    public int compare(Object o1, Object o2)
    {
        String m1 = getMapping(o1);
        String m2 = getMapping(o2);
        int r1 = rank(m1);
        int r2 = rank(m2);
        if (r1 != r2)
            return r1 > r2 ? -1 : 1;
        int c = m1.compareTo(m2);
        if (c != 0)
            return c;
        return ((FilterObject) o1).getFilterName().compareTo(((FilterObject) o2).getFilterName());
    }

    private static String getMapping(Object o)
    {
        return ((SecurityFilter) ((FilterObject) o).getFilter()).getMapping();
    }

    private static int rank(String pattern)
    {
        if (pattern.endsWith("/*"))
            return pattern.length();
        if (pattern.startsWith("*."))
            return 1;
        return "/".equals(pattern) ? 0 : Integer.MAX_VALUE;
    }
}
