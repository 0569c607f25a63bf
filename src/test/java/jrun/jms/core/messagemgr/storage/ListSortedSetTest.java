/*
 * Checks that ListSortedSet, ordered by a priority comparator, keeps items that compare equal as
 * separate entries and walks them from the highest priority to the lowest. It also checks that
 * first() follows the highest remaining priority as entries are removed.
 */
package jrun.jms.core.messagemgr.storage;

import static org.junit.Assert.assertEquals;

import java.util.Comparator;
import java.util.Iterator;

import org.junit.Test;

public class ListSortedSetTest {

    static class Item {
        final int priority;
        Item(int priority) {this.priority = priority;}
    }

    static final Comparator BY_PRIORITY = new Comparator() {
        // Returns a negative number when a has the lower priority. For example, comparing 5 with 9
        // gives -4.
        public int compare(Object a, Object b) {return ((Item) a).priority - ((Item) b).priority;}
    };

    @Test
    public void keepsEqualElementsInNonIncreasingOrder() {
        ListSortedSet set = new ListSortedSet(BY_PRIORITY);
        Item top = new Item(9);
        set.add(new Item(5));
        set.add(top);
        // equal to the first, to the last, and inside runs of equal elements
        int[] priorities = {5, 9, 1, 5, 1, 5, 7};
        // Each add returns true even when an equal priority is already present, so equal items are
        // not merged.
        for (int i = 0; i < priorities.length; i++) assertEquals(true, set.add(new Item(priorities[i])));

        assertEquals(9, set.size());
        StringBuffer order = new StringBuffer();
        for (Iterator i = set.iterator(); i.hasNext();) order.append(((Item) i.next()).priority);
        // The nine items are the initial 5 and 9 plus the seven array values: two 9s, one 7, four
        // 5s and two 1s.
        assertEquals("997555511", order.toString());

        // After one 9 is removed, the other 9 is still first. Removing that one exposes the 7.
        set.remove(top);
        assertEquals(9, ((Item) set.first()).priority);
        set.remove(set.first());
        assertEquals(7, ((Item) set.first()).priority);
    }
}
