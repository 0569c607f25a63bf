/*
 * Keeps elements in a LinkedList ordered so those the comparator rates greater come first, so
 * iteration and first() start from the greatest. add places each element by comparator, while
 * contains and remove use LinkedList equality; duplicates are kept.
 */
package jrun.jms.core.messagemgr.storage;

import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;

class ListSortedSet extends AbstractSortedSet implements RestrictedSortedSet {

  public ListSortedSet(Comparator comparator) {m_comparator = comparator;}

  public String toString() {return m_list.toString();}

  public synchronized boolean add(Object object){

    if (m_list.size() == 0) {
      m_list.add(object);
    } else {

      int start = 0;
      int end = m_list.size() - 1;
      // Elements above the head go in front, those below the tail at the end; only the rest reach
      // the search, which keeps list[start] at or above the element and list[end] at or below it.
      if (m_comparator.compare(object, m_list.getFirst()) > 0) {
        m_list.addFirst(object);
      } else if (m_comparator.compare(object, m_list.getLast()) >= 0) {

        // binary search for the insertion point between first and last
        while (true) {

          int midpoint = start + (end-start)/2;
          // Rounding up on an odd gap makes the midpoint equal end once the two are adjacent.
          // Example: list 9,7,5,3,1 adding 4 probes 5, then 3 twice, and inserts at index 3.
          if ((end-start) % 2 != 0) midpoint++;
          int result = m_comparator.compare(object, m_list.get(midpoint));

          if (result == 0) {
            m_list.add(midpoint, object);
            break;
          } else if (start + 1 == end) {
            if (result < 0)      m_list.add(start, object);
            else if (result > 0) m_list.add(end, object);
            break;
          } else if (result > 0) { end = midpoint; }
          else                   { start = midpoint; }
        }
      } else {
        m_list.addLast(object);
      }
    }
    return true;
  }

  public synchronized void clear() {m_list.clear();}
  public synchronized boolean contains(Object o) {return m_list.contains(o);}
  public boolean equals(Object o) {return m_list.equals(o instanceof ListSortedSet ? ((ListSortedSet) o).m_list : o);}
  public Comparator comparator() {return m_comparator;}
  public synchronized Object first() {return m_list.getFirst();}
  public int hashCode() {return m_list.hashCode();}
  public synchronized boolean isEmpty() {return m_list.isEmpty();}
  public synchronized boolean remove(Object o) {return m_list.remove(o);}
  public synchronized int size() {return m_list.size();}
  public synchronized Iterator iterator() {return m_list.iterator();}


  private final Comparator m_comparator;
  private final LinkedList m_list = new LinkedList();

}
