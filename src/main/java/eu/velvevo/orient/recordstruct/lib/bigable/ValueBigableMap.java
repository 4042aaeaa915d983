/*
 * Map value whose inline form is made by the struct's inline struct, which converts a pojo map
 * into a map value owned by this value. The constructors only pass their arguments to the parent,
 * one for a pojo map and one for a stored stream.
 */
package eu.velvevo.orient.recordstruct.lib.bigable;

import eu.velvevo.orient.recordstruct.IStruct;
import eu.velvevo.orient.recordstruct.IValueOwner;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.value.ValueBigableMapAbstract;
import eu.velvevo.orient.recordstruct.value.ValueMapAbstract;

import java.util.Map;

/**
 * Map kept inline as a value of the struct's inline struct, or in a sub-record past the struct's
 * thresholds.
 */
public class ValueBigableMap<M extends Map<K, V>, K, V> extends ValueBigableMapAbstract<M, K, V> {

  protected ValueBigableMap() {
  }

  public ValueBigableMap(IStruct pStruct, Map<?, ?> pPojo, IValueOwner pOwner) {
    super(pStruct, pPojo, pOwner);
  }

  public ValueBigableMap(IStruct pStruct, StructReader pReader, int pLen, IValueOwner pOwner) {
    super(pStruct, pReader, pLen, pOwner);
  }

  @SuppressWarnings("unchecked")
  @Override
  protected ValueMapAbstract<M, K, V> createNewInlineMap(Map<?, ?> pPojo) {
    // The cast to ValueMapAbstract is checked at run time, so an inline struct whose values are of
    // another class fails here with a ClassCastException. The type arguments are not checked.
    return (ValueMapAbstract<M, K, V>) getInlineStruct().toValue(pPojo, this);
  }

  protected IStruct<?> getInlineStruct() {
    // This requires fStruct to be a StructBigableMap; a subclass overrides this method where it
    // may be another struct.
    return ((StructBigableMap) fStruct).getInlineStruct();
  }
}
