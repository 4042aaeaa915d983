/*
 * Converts collections to ValueSortedSet and reads that value from the stream. It supplies
 * VALUE_COMPARATOR through IComparatorHandler. StructMap reuses the same comparator for its sorted
 * maps, so sorted sets and sorted maps order keys alike. Binding to SortedSet lets sorted-set
 * pojos be routed to this struct.
 */
package eu.velvevo.orient.recordstruct.lib.base;

import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueOwner;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.struct.ConversionException;
import eu.velvevo.orient.recordstruct.struct.IComparatorHandler;
import eu.velvevo.orient.recordstruct.struct.StructAbstract;

import java.util.Collection;
import java.util.Comparator;
import java.util.SortedSet;

/**
 * Struct of ValueSortedSet, ordered by VALUE_COMPARATOR; bound to java.util.SortedSet pojos.
 */
public class StructSortedSet extends StructAbstract<ValueSortedSet<?>> implements IComparatorHandler {

  /**
   * Compares Comparable objects (a Comparable value, a String key) directly, other values by their
   * pojos, which must then be Comparable.
   */
  @SuppressWarnings({ "rawtypes", "unchecked" })
  public static final Comparator<Object> VALUE_COMPARATOR = (pA, pB) -> pA instanceof Comparable ? ((Comparable) pA).compareTo(pB)
      : ((Comparable) ((IValue<?>) pA).getPojo()).compareTo(((IValue<?>) pB).getPojo());

  public StructSortedSet(int pCoreStructId) {
    // The length is dynamic because the size depends on the number of elements.
    super(pCoreStructId, LENGTH_DYNAMIC, null);
    addBindingSuperClass(SortedSet.class);
  }

  @Override
  public ValueSortedSet<?> toValue(Object pPojo, IValueOwner pOwner) {
    // A null pojo yields an empty set owned by pOwner.
    if (pPojo == null)
      return new ValueSortedSet<>(pOwner);
    // Any Collection is accepted, not only a SortedSet; the elements are handed to ValueSortedSet
    // with pOwner.
    if (pPojo instanceof Collection)
      return new ValueSortedSet<>((Collection<?>) pPojo, pOwner);
    throw new ConversionException(this, pPojo);
  }

  @Override
  public Comparator<?> getComparator() {
    // Every caller gets the same shared comparator instance.
    return VALUE_COMPARATOR;
  }

  @Override
  public ValueSortedSet<?> readValue(StructReader pReader, int pLen, IValueOwner pOwner) {
    // The reader's current position and pLen are passed on, and ValueSortedSet does the parsing.
    return new ValueSortedSet<>(pReader, pReader.getPosition(), pLen, pOwner);
  }
}
