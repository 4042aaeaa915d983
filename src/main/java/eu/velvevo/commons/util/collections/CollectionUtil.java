/*
 * Merges several iterators, each sorted by the same comparator, into one sorted iterator without
 * repeats. It keeps one read-ahead head per source and each time returns the smallest head.
 */
package eu.velvevo.commons.util.collections;

import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * Collection helpers.
 */
public class CollectionUtil {

  /**
   * Union of iterators each sorted by pComparator: a sorted iterator where entries equal for pComparator
   * come only once.
   */
  public static <T> Iterator<T> newUnionSortedIterator(List<Iterator<T>> pIterators, Comparator<? super T> pComparator) {
    return new IteratorBufferedNextBase<T>() {
      // fHeads[i] holds the next unreturned entry of source i, or null when it must be refilled;
      // fLast is the entry last returned.
      final Object[] fHeads = new Object[pIterators.size()];
      T fLast;

      @SuppressWarnings("unchecked")
      @Override
      public boolean hasNext() {
        if (fNext != null) return true;
        T vMin = null;
        for (int i = 0; i < fHeads.length; i++) {
          Iterator<T> vIt = pIterators.get(i);
          while (fHeads[i] == null && vIt.hasNext()) {
            T vEntry = vIt.next();
            // Entries equal to fLast are skipped. For example, sources [1,2] and [2,3] give 1,
            // then 2 once, then 3.
            if (fLast == null || pComparator.compare(vEntry, fLast) != 0) fHeads[i] = vEntry;
          }
          if (fHeads[i] != null && (vMin == null || pComparator.compare((T) fHeads[i], vMin) < 0)) vMin = (T) fHeads[i];
        }
        if (vMin == null) return false;
        for (int i = 0; i < fHeads.length; i++) {
          // Clearing every head equal to the minimum drops the copies that other sources hold.
          if (fHeads[i] != null && pComparator.compare((T) fHeads[i], vMin) == 0) fHeads[i] = null;
        }
        fNext = fLast = vMin;
        return true;
      }
    };
  }
}
