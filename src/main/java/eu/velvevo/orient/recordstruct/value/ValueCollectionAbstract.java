/*
 * Exposes a lazily decoded collection through the Collection interface. Every method calls
 * getUnderlying(), which decodes the stored bytes on first access and then forwards the call to
 * the decoded collection.
 */
package eu.velvevo.orient.recordstruct.value;

import eu.velvevo.orient.recordstruct.IValueOwner;
import eu.velvevo.orient.recordstruct.impl.StructReader;

import java.util.Collection;

/**
 * Collection view over a lazily read underlying collection; changes mark this value and its owner
 * dirty.
 */
public abstract class ValueCollectionAbstract<C extends Collection<E>, E> extends ValueWrappedObjectLazyAbstract<C> implements Collection<E> {

  protected ValueCollectionAbstract(IValueOwner pOwner) {
    super(pOwner);
  }

  /**
   * pPosition and pLen locate this value's bytes in the reader's buffer; nothing is decoded until
   * a method reaches getUnderlying().
   */
  protected ValueCollectionAbstract(StructReader pReader, int pPosition, int pLen, IValueOwner pOwner) {
    super(pReader, pPosition, pLen, pOwner);
  }

  @Override
  public int size() {
    return getUnderlying().size();
  }

  @Override
  public boolean isEmpty() {
    return getUnderlying().isEmpty();
  }

  @Override
  public boolean contains(Object pO) {
    return getUnderlying().contains(pO);
  }

  @Override
  public Object[] toArray() {
    return getUnderlying().toArray();
  }

  @Override
  public <A> A[] toArray(A[] pArray) {
    return getUnderlying().toArray(pArray);
  }

  @Override
  public boolean remove(Object pO) {
    // setDirty runs only when the collection really changed: removing an absent element returns
    // false and leaves the value clean.
    if (getUnderlying().remove(pO)) {
      setDirty();
      return true;
    }
    return false;
  }

  @Override
  public boolean removeAll(Collection<?> pC) {
    if (getUnderlying().removeAll(pC)) {
      setDirty();
      return true;
    }
    return false;
  }
}
