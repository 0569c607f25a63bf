package jrun.jms.core.messagemgr.storage;

import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;

public class HybridSortedSet extends AbstractSortedSet implements RestrictedSortedSet {

  /**
   * The list backing is used while the set is small. The add that finds five or more elements
   * already stored moves them into a TreeSet first.
   */
  private static final int SWITCHOVER_THRESHOLD = 5;
  private final Comparator m_comparator;

  public HybridSortedSet(Comparator comparator) {
    m_comparator = comparator;
    m_set = new ListSortedSet(m_comparator);
  }

  public String toString() {return m_set.toString();}

  public synchronized boolean add(Object o){

    // The switch happens once. The flag stays set after clear(), so a set that has grown never
    // goes back to the list.
    if (!m_bSwitchedOver && m_set.size() >= SWITCHOVER_THRESHOLD) {

      m_bSwitchedOver = true;

      // The TreeSet keeps only one of several elements the comparator rates equal, while the list
      // keeps them all.
      // The tree is reversed to keep the list's order: greatest first.
      SortedSet newSet = new TreeSet(Collections.reverseOrder(m_comparator));
      Iterator i = m_set.iterator();
      while(i.hasNext()) newSet.add(i.next());
      // Empties the old list so it no longer holds references to the moved elements.
      m_set.clear();
      m_set = newSet;
    }
    return m_set.add(o);
  }

  public synchronized void clear() { m_set.clear(); }

  public boolean contains(Object o) {return m_set.contains(o);}
  public Comparator comparator() {return m_comparator;}
  public boolean equals(Object o) {return m_set.equals(o);}
  public synchronized Object first() {return m_set.first();}
  public int hashCode() {return m_set.hashCode();}
  public boolean isEmpty() {return m_set.isEmpty();}
  public synchronized boolean remove(Object o) {return m_set.remove(o);}
  public int size() {return m_set.size();}
  public Iterator iterator() {return m_set.iterator();}


  private SortedSet m_set = null;
  private boolean m_bSwitchedOver = false;

}
