/*
 * Checks that HybridSortedSet returns its elements in order, from greatest to least under the
 * given comparator, both before and after more elements are added. It also checks that elements
 * which compare equal are all kept. The second test borrows the comparator and item class from
 * ListSortedSetTest.
 */
package jrun.jms.core.messagemgr.storage;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.junit.Test;

public class HybridSortedSetTest {

    /**
     * Compares by natural order; with it the set iterates from greatest to least.
     */
    static final Comparator NATURAL = new Comparator() {
        public int compare(Object a, Object b) {return ((Comparable) a).compareTo(b);}
    };

    static List contents(Iterator i) {
        List _l = new ArrayList();
        while (i.hasNext()) _l.add(i.next());
        return _l;
    }

    @Test
    public void keepsOrderAcrossSwitchToTree() {
        HybridSortedSet set = new HybridSortedSet(NATURAL);
        int[] values = {4, 9, 1, 7, 3};
        for (int i = 0; i < values.length; i++) set.add(Integer.valueOf(values[i]));
        // Added as 4, 9, 1, 7, 3 and iterated as 9, 7, 4, 3, 1, with first() returning the
        // greatest value.
        assertEquals(Arrays.asList(new Integer[] {9, 7, 4, 3, 1}), contents(set.iterator()));
        assertEquals(Integer.valueOf(9), set.first());

        // Two more elements, one above the old greatest, must land in place: 12 first and 5
        // between 7 and 4.
        set.add(Integer.valueOf(5));
        set.add(Integer.valueOf(12));
        assertEquals(Arrays.asList(new Integer[] {12, 9, 7, 5, 4, 3, 1}), contents(set.iterator()));
        assertEquals(Integer.valueOf(12), set.first());
        // Removing the head makes the next greatest, 9, the first element.
        set.remove(Integer.valueOf(12));
        assertEquals(Integer.valueOf(9), set.first());
    }

    @Test
    public void keepsEqualElementsAcrossSwitchToTree() {
        HybridSortedSet set = new HybridSortedSet(ListSortedSetTest.BY_PRIORITY);
        // i % 2 gives eight items with alternating priorities 0 and 1, so each priority is shared
        // by four items.
        for (int i = 0; i < 8; i++) set.add(new ListSortedSetTest.Item(i % 2));
        // Elements that compare equal are all kept, so the size is 8 and not 2.
        assertEquals(8, set.size());
        StringBuffer order = new StringBuffer();
        for (Iterator i = set.iterator(); i.hasNext();) order.append(((ListSortedSetTest.Item) i.next()).priority);
        // The four priority 1 items come first, then the four priority 0 items.
        assertEquals("11110000", order.toString());
    }
}
