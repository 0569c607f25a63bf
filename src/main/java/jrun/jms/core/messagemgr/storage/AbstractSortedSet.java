/*
 * Gives SortedSet implementations a base where single-element operations, equality and first()
 * must come from subclasses, while bulk operations, array conversion, last() and the range views
 * all throw UnsupportedOperationException. Users of such sets can only add, remove, test, iterate
 * and read the first element.
 */
package jrun.jms.core.messagemgr.storage;

import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.SortedSet;

abstract class AbstractSortedSet implements SortedSet {

  public abstract boolean add(Object element);
  /**
   * Bulk methods are not built from the single-element ones, so passing any collection fails, even
   * an empty one.
   */
  public boolean addAll(Collection c) {throw new UnsupportedOperationException();}
  public abstract void clear();
  public abstract boolean contains(Object o);
  public boolean containsAll(Collection c) {throw new UnsupportedOperationException();}
  public abstract boolean equals(Object o);
  public abstract int hashCode();
  public abstract boolean isEmpty();
  public abstract Iterator iterator();
  public abstract boolean remove(Object o);
  public boolean removeAll(Collection c) {throw new UnsupportedOperationException();}
  public boolean retainAll(Collection c) {throw new UnsupportedOperationException();}
  public abstract int size();
  public Object[] toArray() {throw new UnsupportedOperationException();}
  public Object[] toArray(Object a[]) {throw new UnsupportedOperationException();}


  public abstract Comparator comparator();
  public abstract Object first();
  public SortedSet headSet(Object toElement) {throw new UnsupportedOperationException();}
  public Object last() {throw new UnsupportedOperationException();}
  public SortedSet subSet(Object fromElmt, Object toElmt) {throw new UnsupportedOperationException();}
  public SortedSet tailSet(Object fromElement) {throw new UnsupportedOperationException();}

}
