/*
 * Wraps an iterator so that hasNext and next each run under the given lock; remove and the
 * OLazyIterator update both throw UnsupportedOperationException.
 */
package eu.velvevo.orient.utils;

import com.orientechnologies.common.collection.OLazyIterator;

import java.util.Iterator;
import java.util.concurrent.locks.Lock;

public class ReadOnlySynchIterator<E> implements OLazyIterator<E> {

  protected Lock fLock;
  protected Iterator<E> fIterator;

  public ReadOnlySynchIterator(Iterator<E> pIterator, Lock pLock) {
    fIterator = pIterator;
    fLock = pLock;
  }

  @Override
  public boolean hasNext() {
    // hasNext and next take the lock separately, so another thread holding it may change the
    // backing data between the two calls.
    fLock.lock();
    try {
      return fIterator.hasNext();
    } finally {
      fLock.unlock();
    }
  }

  @Override
  public E next() {
    fLock.lock();
    try {
      return fIterator.next();
    } finally {
      fLock.unlock();
    }
  }

  @Override
  public void remove() {
    throw new UnsupportedOperationException();
  }

  public E update(E iValue) {
    throw new UnsupportedOperationException();
  }

}
