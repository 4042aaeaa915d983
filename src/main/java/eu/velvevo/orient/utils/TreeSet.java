/*
 * Sorted set whose elements are the keys of a RecordableTreeMap, each mapped to one shared
 * placeholder, so the map's recording also covers the set's additions and removals. add and remove
 * report changes from what the map returns. The iterator steps by key lookups on the map instead
 * of a map iterator, and each removal calls the map's remove. The range views cannot be changed.
 */
package eu.velvevo.orient.utils;

import java.util.AbstractSet;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.SortedSet;

/**
 * Sorted set over a {@link RecordableTreeMap} reachable by subclasses through {@link #m}; every
 * removal, also through the iterator, goes through the map.
 */
public class TreeSet<E> extends AbstractSet<E> implements SortedSet<E> {

  /**
   * One non-null value shared by every key, so put returns null only for a key that was not there
   * yet, and add returns false on a duplicate.
   */
  protected static final Object PRESENT = new Object();

  protected RecordableTreeMap<E, Object> m;

  public TreeSet() {
    m = new RecordableTreeMap<>();
  }

  public TreeSet(Comparator<? super E> pComparator) {
    m = new RecordableTreeMap<>(pComparator);
  }

  public TreeSet(Collection<? extends E> pC) {
    this();
    addAll(pC);
  }

  public TreeSet(SortedSet<E> pS) {
    this(pS.comparator());
    addAll(pS);
  }

  @Override
  public int size() {
    return m.size();
  }

  @Override
  public boolean contains(Object pO) {
    return m.containsKey(pO);
  }

  @Override
  public boolean add(E pE) {
    return m.put(pE, PRESENT) == null;
  }

  @Override
  public boolean remove(Object pO) {
    // The map returns its NULL marker only for an absent key, so the check does not depend on the
    // stored value.
    return m.removeKeyOrNULL(pO) != IRecordableMap.NULL;
  }

  @Override
  public void clear() {
    m.clear();
  }

  @Override
  public Iterator<E> iterator() {
    // Walks by key lookups so that removing the last returned key through the map is safe.
    return new Iterator<E>() {
      E fLast;
      boolean fStarted;

      @Override
      public boolean hasNext() {
        // Once next has run, the following key is looked up from the last returned one, which
        // works even after that key was removed.
        return fStarted ? m.higherKey(fLast) != null : !m.isEmpty();
      }

      @Override
      public E next() {
        // With {1, 3, 5}, after 3 is returned and removed, higherKey(3) still gives 5; an empty
        // set or no higher key ends in NoSuchElementException.
        E vNext = fStarted ? m.higherKey(fLast) : m.isEmpty() ? null : m.firstKey();
        if (vNext == null) throw new NoSuchElementException();
        fStarted = true;
        return fLast = vNext;
      }

      @Override
      public void remove() {
        // The removal goes through the map, so it is recorded like any other.
        m.remove(fLast);
      }
    };
  }

  @Override
  public Comparator<? super E> comparator() {
    return m.comparator();
  }

  @Override
  public E first() {
    return m.firstKey();
  }

  @Override
  public E last() {
    return m.lastKey();
  }

  @Override
  public SortedSet<E> subSet(E pFromElement, E pToElement) {
    // From bound inclusive, to bound exclusive, as SortedSet requires.
    return Collections.unmodifiableSortedSet(m.navigableKeySet().subSet(pFromElement, true, pToElement, false));
  }

  @Override
  public SortedSet<E> headSet(E pToElement) {
    return Collections.unmodifiableSortedSet(m.navigableKeySet().headSet(pToElement, false));
  }

  @Override
  public SortedSet<E> tailSet(E pFromElement) {
    return Collections.unmodifiableSortedSet(m.navigableKeySet().tailSet(pFromElement, true));
  }
}
