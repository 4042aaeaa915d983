package eu.velvevo.commons.util.collections;

import java.util.AbstractList;

/**
 * List that keeps nothing: each add goes to the subclass, which may stop the filling by throwing STOP_APPEND_LIST.
 */
public abstract class ListFilterBase<T> extends AbstractList<T> {

  /** Thrown by add to stop the filling of the list. */
  public static final StopAppendListException STOP_APPEND_LIST = new StopAppendListException();

  /** Signal, without stack trace, that no more entries are wanted. */
  public static class StopAppendListException extends RuntimeException {
    public StopAppendListException() {
      super("Stop append list", null, false, false);
    }
  }

  @Override
  public abstract boolean add(T pEntry);

  @Override
  public T get(int pIndex) {
    throw new IndexOutOfBoundsException(pIndex);
  }

  @Override
  public int size() {
    return 0;
  }
}
