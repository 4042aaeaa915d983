/*
 * Converts null or Collection pojos to ValueBigableSortedSet and reads it from the stream.
 */
package eu.velvevo.orient.recordstruct.lib.bigable;

import eu.velvevo.orient.recordstruct.IValueOwner;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.struct.ConversionException;
import eu.velvevo.orient.recordstruct.struct.StructBigableCollectionAbstract;

import java.util.Collection;

/**
 * Struct of ValueBigableSortedSet.
 */
public class StructBigableSortedSet extends StructBigableCollectionAbstract<ValueBigableSortedSet<?>> {

  public StructBigableSortedSet(int pCoreStructId) {
    super(pCoreStructId, null);
  }

  @Override
  public ValueBigableSortedSet<?> toValue(Object pPojo, IValueOwner pOwner) {
    // Null yields an empty sorted set.
    if (pPojo == null)
      return new ValueBigableSortedSet<>(this, pOwner);
    // Any Collection is accepted, including unsorted ones; other pojos raise ConversionException.
    if (pPojo instanceof Collection)
      return new ValueBigableSortedSet<>(this, (Collection<?>) pPojo, pOwner);
    throw new ConversionException(this, pPojo);
  }

  @Override
  public ValueBigableSortedSet<?> readValue(StructReader pReader, int pLen, IValueOwner pOwner) {
    return new ValueBigableSortedSet<>(this, pReader, pLen, pOwner);
  }
}
