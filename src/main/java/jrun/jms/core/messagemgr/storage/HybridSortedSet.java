/*
 * Keeps a sorted set with its greatest element first: a ListSortedSet while small, moved once into
 * a TreeSet as it grows. Every call delegates to whichever set m_set holds, and the synchronized
 * methods lock this object so none sees the swap half done.
 */
package jrun.jms.core.messagemgr.storage;

import java.util.Comparator;
import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;

public class HybridSortedSet extends AbstractSortedSet implements RestrictedSortedSet {

  private static final int SWITCHOVER_THRESHOLD = 5;
  private final Comparator m_comparator;

  public HybridSortedSet(Comparator comparator) {
    m_comparator = comparator;
    m_set = new ListSortedSet(m_comparator);
  }

  public String toString() {return m_set.toString();}

  public synchronized boolean add(Object o){

    // The check runs before inserting, so the move happens on the sixth add: five held elements go
    // into the tree, then the sixth. From then on the tree rejects an instance already present, so
    // add can return false, which the list never does.
    if (!m_bSwitchedOver && m_set.size() >= SWITCHOVER_THRESHOLD) {

      m_bSwitchedOver = true;

      // The tree is reversed to keep the list's order: greatest first. A TreeSet keeps only one of
      // several elements its comparator rates equal, so such elements are told apart by identity.
      SortedSet newSet = new TreeSet(new Comparator() {
        public int compare(Object a, Object b) {
          int result = m_comparator.compare(b, a);
          if (result != 0) return result;
          int ha = System.identityHashCode(a), hb = System.identityHashCode(b);
          // Comparing with < rather than subtracting keeps the sign right for any two hash values.
          return ha < hb ? -1 : (ha == hb ? 0 : 1);
        }
      });
      Iterator i = m_set.iterator();
      while(i.hasNext()) newSet.add(i.next());
      m_set.clear();
      m_set = newSet;
    }
    return m_set.add(o);
  }

  public synchronized void clear() { m_set.clear(); }

  public synchronized boolean contains(Object o) {return m_set.contains(o);}
  /**
   * Returns the caller's comparator, not the reversed one the tree uses.
   */
  public Comparator comparator() {return m_comparator;}
  public boolean equals(Object o) {return m_set.equals(o instanceof HybridSortedSet ? ((HybridSortedSet) o).m_set : o);}
  public synchronized Object first() {return m_set.first();}
  public int hashCode() {return m_set.hashCode();}
  public synchronized boolean isEmpty() {return m_set.isEmpty();}
  public synchronized boolean remove(Object o) {return m_set.remove(o);}
  public synchronized int size() {return m_set.size();}
  public synchronized Iterator iterator() {return m_set.iterator();}


  private SortedSet m_set = null;
  private boolean m_bSwitchedOver = false;

}
