/*
 * Sorted-map form of the bigable map. Its inline struct is the struct's own one when that struct
 * is a StructBigableMap, and the base SORTED_MAP struct otherwise.
 */
package eu.velvevo.orient.recordstruct.lib.bigable;

import eu.velvevo.orient.recordstruct.IStruct;
import eu.velvevo.orient.recordstruct.IValueOwner;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.types.TypesBase;

import java.util.Map;
import java.util.SortedMap;

/**
 * Bigable map whose pojo is a SortedMap.
 */
public class ValueBigableSortedMap<K, V> extends ValueBigableMap<SortedMap<K, V>, K, V> {

  /** For StructBigableCollection, which initialises it through IValueInitable. */
  public ValueBigableSortedMap() {
  }

  public ValueBigableSortedMap(IStruct pStruct, Map<?, ?> pPojo, IValueOwner pOwner) {
    super(pStruct, pPojo, pOwner);
  }

  public ValueBigableSortedMap(IStruct pStruct, StructReader pReader, int pLen, IValueOwner pOwner) {
    super(pStruct, pReader, pLen, pOwner);
  }

  @Override
  protected IStruct<?> getInlineStruct() {
    // Testing the type first keeps the parent's cast from failing. A struct of another kind, such
    // as StructBigableCollection setting this value up through IValueInitable, gets
    // TypesBase.SORTED_MAP as its inline struct.
    return (Object) fStruct instanceof StructBigableMap ? super.getInlineStruct() : TypesBase.SORTED_MAP;
  }
}
