/*
 * Adds ONavigableSet navigation to the locked read-only set. Single lookups such as ceiling,
 * floor, first and last run under the shared lock, and range or descending views come back wrapped
 * with that same lock. Readers of any view and writers holding the lock therefore stay serialised.
 * The poll methods throw, as every mutator does in the parent.
 */
package eu.velvevo.orient.utils;

import com.orientechnologies.common.collection.ONavigableSet;

import java.util.Comparator;
import java.util.Iterator;
import java.util.SortedSet;
import java.util.concurrent.locks.Lock;

public class ReadOnlySynchNavigableSet<E> extends ReadOnlySynchSet<E> implements ONavigableSet<E> {

  /**
   * Built on the first call to descendingSet and then reused; the unlocked null check may let two
   * threads each build one over the same backing view.
   */
  protected volatile ONavigableSet<E> fDescendingSet;

  public ReadOnlySynchNavigableSet(ONavigableSet<E> pSet, Lock pLock) {
    super(pSet, pLock);
  }

  @Override
  public E ceiling(E pE) {
    fLock.lock();
    try {
      return ((ONavigableSet<E>)fSub).ceiling(pE);
    } finally {
      fLock.unlock();
    }
  }

  @Override
  public Comparator<? super E> comparator() {
    return ((ONavigableSet<E>)fSub).comparator();
  }

  @Override
  public Iterator<E> descendingIterator() {
    // Each call wraps a fresh descending iterator whose hasNext and next take the lock separately.
    return new ReadOnlySynchIterator<E>(((ONavigableSet<E>)fSub).descendingIterator(), fLock);
  }

  @Override
  public ONavigableSet<E> descendingSet() {
    if(fDescendingSet == null) fDescendingSet = new ReadOnlySynchNavigableSet<E>(((ONavigableSet<E>)fSub).descendingSet(), fLock);
    return fDescendingSet;
  }

  @Override
  public E first() {
    fLock.lock();
    try {
      return ((ONavigableSet<E>)fSub).first();
    } finally {
      fLock.unlock();
    }
  }

  @Override
  public E floor(E pE) {
    fLock.lock();
    try {
      return ((ONavigableSet<E>)fSub).floor(pE);
    } finally {
      fLock.unlock();
    }
  }

  /**
   * Range views are rebuilt on each call, and the backing subset is obtained without taking the
   * lock.
   */
  @Override
  public ONavigableSet<E> headSet(E pToElement, boolean pInclusive) {
    return new ReadOnlySynchNavigableSet<E>(((ONavigableSet<E>)fSub).headSet(pToElement, pInclusive), fLock);
  }

  @Override
  public SortedSet<E> headSet(E pToElement) {
    // The SortedSet forms use its bounds: headSet(to) excludes to, subSet(from, to) includes from
    // and excludes to, and tailSet(from) includes from. With elements 1, 2, 3: headSet(3) gives 1
    // and 2, subSet(2, 3) gives 2, and tailSet(2) gives 2 and 3.
    return new ReadOnlySynchNavigableSet<E>(((ONavigableSet<E>)fSub).headSet(pToElement, false), fLock);
  }

  @Override
  public E higher(E pE) {
    fLock.lock();
    try {
      return ((ONavigableSet<E>)fSub).higher(pE);
    } finally {
      fLock.unlock();
    }
  }

  @Override
  public E last() {
    fLock.lock();
    try {
      return ((ONavigableSet<E>)fSub).last();
    } finally {
      fLock.unlock();
    }
  }

  @Override
  public E lower(E pE) {
    fLock.lock();
    try {
      return ((ONavigableSet<E>)fSub).lower(pE);
    } finally {
      fLock.unlock();
    }
  }

  public E pollFirst() {
    throw new UnsupportedOperationException();
  }

  public E pollLast() {
    throw new UnsupportedOperationException();
  }

  @Override
  public ONavigableSet<E> subSet(E pFromElement, boolean pFromInclusive, E pToElement, boolean pToInclusive) {
    return new ReadOnlySynchNavigableSet<E>(((ONavigableSet<E>)fSub).subSet(pFromElement, pFromInclusive, pToElement, pToInclusive), fLock);
  }

  @Override
  public SortedSet<E> subSet(E pFromElement, E pToElement) {
    return new ReadOnlySynchNavigableSet<E>(((ONavigableSet<E>)fSub).subSet(pFromElement, true, pToElement, false), fLock);
  }

  @Override
  public ONavigableSet<E> tailSet(E pFromElement, boolean pInclusive) {
    return new ReadOnlySynchNavigableSet<E>(((ONavigableSet<E>)fSub).tailSet(pFromElement, pInclusive), fLock);
  }

  @Override
  public SortedSet<E> tailSet(E pFromElement) {
    return new ReadOnlySynchNavigableSet<E>(((ONavigableSet<E>)fSub).tailSet(pFromElement, true), fLock);
  }

}
