/*
 * Filters another iterator lazily: hasNext pulls source entries until one passes the predicate and
 * buffers it in fNext for next().
 */
package eu.velvevo.commons.util.collections;

import java.util.Iterator;
import java.util.function.Predicate;

/**
 * Iterator over the entries of another iterator that match a predicate.
 */
public class PredicateFilterIterator<T> extends IteratorBufferedNextBase<T> {

  protected Iterator<T> fSub;
  protected Predicate<? super T> fPredicate;

  public PredicateFilterIterator(Iterator<T> pSub, Predicate<? super T> pPredicate) {
    fSub = pSub;
    fPredicate = pPredicate;
  }

  @Override
  public boolean hasNext() {
    // While an entry is already buffered, repeated hasNext calls read nothing more from the
    // source.
    while (fNext == null && fSub.hasNext()) {
      T vEntry = fSub.next();
      if (fPredicate.test(vEntry)) fNext = vEntry;
    }
    return fNext != null;
  }
}
