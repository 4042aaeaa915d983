/*
 * Sorted-set collection value whose inline form is a ValueSortedSet owned by this value. Its three
 * constructors take a struct alone, a pojo collection or a stored stream, and pass each straight
 * to the parent.
 */
package eu.velvevo.orient.recordstruct.lib.bigable;

import eu.velvevo.orient.recordstruct.IStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueOwner;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.lib.base.ValueSortedSet;
import eu.velvevo.orient.recordstruct.value.ValueBigableCollectionAbstract;
import eu.velvevo.orient.recordstruct.value.ValueCollectionAbstract;

import java.util.Collection;
import java.util.SortedSet;

/**
 * Sorted set kept inline as a ValueSortedSet, or in a sub-record past the struct's thresholds.
 */
public class ValueBigableSortedSet<E extends IValue<?>> extends ValueBigableCollectionAbstract<SortedSet<E>, E> {

  public ValueBigableSortedSet(IStruct pStruct, IValueOwner pOwner) {
    super(pStruct, pOwner);
  }

  public ValueBigableSortedSet(IStruct pStruct, Collection<?> pPojo, IValueOwner pOwner) {
    super(pStruct, pPojo, pOwner);
  }

  public ValueBigableSortedSet(IStruct pStruct, StructReader pReader, int pLen, IValueOwner pOwner) {
    super(pStruct, pReader, pLen, pOwner);
  }

  @Override
  protected ValueCollectionAbstract<SortedSet<E>, E> createNewInlineCollection(Collection<?> pPojo) {
    // A null pojo gives an empty ValueSortedSet. Any other pojo goes to ValueSortedSet's
    // converting constructor, so the inline set is built either way.
    return pPojo == null ? new ValueSortedSet<E>(this) : new ValueSortedSet<E>(pPojo, this);
  }
}
