/*
 * Sorted variant of StructBigableMap: the inline form is TypesBase.SORTED_MAP, and both
 * conversions produce ValueBigableSortedMap. StructBigableSortedDic changes only the inline
 * struct.
 */
package eu.velvevo.orient.recordstruct.lib.bigable;

import eu.velvevo.orient.recordstruct.IStruct;
import eu.velvevo.orient.recordstruct.IValueOwner;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.struct.ConversionException;
import eu.velvevo.orient.recordstruct.types.TypesBase;

import java.util.Map;

/**
 * Struct of ValueBigableSortedMap, kept inline as a TypesBase.SORTED_MAP value.
 */
public class StructBigableSortedMap extends StructBigableMap {

  public StructBigableSortedMap(int pCoreStructId) {
    super(pCoreStructId);
  }

  @Override
  public IStruct<?> getInlineStruct() {
    // StructBigableSortedDic replaces this with TypesBase.SORTED_DICTIONARY.
    return TypesBase.SORTED_MAP;
  }

  @Override
  public ValueBigableSortedMap<?, ?> toValue(Object pPojo, IValueOwner pOwner) {
    // As in StructBigableMap, null passes as a null map, but the return type is narrowed to the
    // sorted value.
    if (pPojo == null || pPojo instanceof Map)
      return new ValueBigableSortedMap<>(this, (Map<?, ?>) pPojo, pOwner);
    throw new ConversionException(this, pPojo);
  }

  @Override
  public ValueBigableSortedMap<?, ?> readValue(StructReader pReader, int pLen, IValueOwner pOwner) {
    return new ValueBigableSortedMap<>(this, pReader, pLen, pOwner);
  }
}
