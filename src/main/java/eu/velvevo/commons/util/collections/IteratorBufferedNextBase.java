package eu.velvevo.commons.util.collections;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Iterator whose hasNext() reads the next element ahead into fNext; next() hands it back and clears it.
 */
public abstract class IteratorBufferedNextBase<E> implements Iterator<E> {

  protected E fNext;

  @Override
  public abstract boolean hasNext();

  @Override
  public E next() {
    if (!hasNext()) {
      throw new NoSuchElementException();
    }
    E vNext = fNext;
    fNext = null;
    return vNext;
  }
}
