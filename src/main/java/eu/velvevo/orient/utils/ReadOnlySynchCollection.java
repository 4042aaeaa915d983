/*
 * Exposes a collection as read-only: each query takes the given Lock around a single call to the
 * backing collection, and every mutator throws UnsupportedOperationException. The lock comes from
 * the caller, so writers holding the same lock elsewhere cannot run in the middle of a read. The
 * map and navigable wrappers pass their own lock down to the views they create.
 */
package eu.velvevo.orient.utils;

import java.util.Collection;
import java.util.concurrent.locks.Lock;

public class ReadOnlySynchCollection<E> implements Collection<E> {

  protected Lock fLock;
  protected Collection<E> fSub;

  public ReadOnlySynchCollection(Collection<E> pCollection, Lock pLock) {
    fSub = pCollection;
    fLock = pLock;
  }

  @Override
  public boolean add(E pE) {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean addAll(Collection<? extends E> pC) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void clear() {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean contains(Object pO) {
    fLock.lock();
    try {
      return fSub.contains(pO);
    } finally {
      fLock.unlock();
    }
  }

  @Override
  public boolean containsAll(Collection<?> pC) {
    fLock.lock();
    try {
      return fSub.containsAll(pC);
    } finally {
      fLock.unlock();
    }
  }

  @Override
  public boolean isEmpty() {
    fLock.lock();
    try {
      return fSub.isEmpty();
    } finally {
      fLock.unlock();
    }
  }

  @Override
  public ReadOnlySynchIterator<E> iterator() {
    // The lock is taken per hasNext or next call, not for the whole traversal, so changes made
    // between two calls are visible to the backing iterator.
    return new ReadOnlySynchIterator<E>(fSub.iterator(), fLock);
  }

  @Override
  public boolean remove(Object pO) {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean removeAll(Collection<?> pC) {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean retainAll(Collection<?> pC) {
    throw new UnsupportedOperationException();
  }

  @Override
  public int size() {
    fLock.lock();
    try {
      return fSub.size();
    } finally {
      fLock.unlock();
    }
  }

  @Override
  public Object[] toArray() {
    fLock.lock();
    try {
      return fSub.toArray();
    } finally {
      fLock.unlock();
    }
  }

  @Override
  public <T> T[] toArray(T[] pA) {
    fLock.lock();
    try {
      return fSub.toArray(pA);
    } finally {
      fLock.unlock();
    }
  }

  @Override
  public boolean equals(Object pO) {
    // Equality and hash come from the backing collection, so this view compares like the
    // collection it wraps.
    fLock.lock();
    try {
      return fSub.equals(pO);
    } finally {
      fLock.unlock();
    }
  }

  @Override
  public int hashCode() {
    fLock.lock();
    try {
      return fSub.hashCode();
    } finally {
      fLock.unlock();
    }
  }

}
