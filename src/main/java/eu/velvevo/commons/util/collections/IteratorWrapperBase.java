package eu.velvevo.commons.util.collections;

import java.util.Iterator;

/**
 * Iterator over another one (fSub); the subclass gives next(), which usually converts fSub.next().
 */
public abstract class IteratorWrapperBase<T> implements Iterator<T> {

  protected Iterator<?> fSub;

  public IteratorWrapperBase(Iterator<?> pSub) {
    fSub = pSub;
  }

  @Override
  public boolean hasNext() {
    return fSub.hasNext();
  }

  @Override
  public void remove() {
    fSub.remove();
  }
}
