/*
 * Converts null or Map pojos to ValueBigableMap and reads it from the stream. getInlineStruct
 * names the struct of the inline form: TypesBase.MAP here, overridden by the dictionary and sorted
 * subclasses.
 */
package eu.velvevo.orient.recordstruct.lib.bigable;

import eu.velvevo.orient.recordstruct.IStruct;
import eu.velvevo.orient.recordstruct.IValueOwner;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.struct.ConversionException;
import eu.velvevo.orient.recordstruct.struct.StructBigableCollectionAbstract;
import eu.velvevo.orient.recordstruct.types.TypesBase;

import java.util.Map;

/**
 * Struct of ValueBigableMap; the inline form is a value of getInlineStruct(), TypesBase.MAP here.
 */
public class StructBigableMap extends StructBigableCollectionAbstract<ValueBigableMap<?, ?, ?>> {

  public StructBigableMap(int pCoreStructId) {
    super(pCoreStructId, null);
  }

  /**
   * Overridden by subclasses to pick the inline struct.
   */
  public IStruct<?> getInlineStruct() {
    return TypesBase.MAP;
  }

  @Override
  public ValueBigableMap<?, ?, ?> toValue(Object pPojo, IValueOwner pOwner) {
    // A null pojo is accepted and passed on as a null map; any other non-Map pojo raises
    // ConversionException.
    if (pPojo == null || pPojo instanceof Map)
      return new ValueBigableMap<>(this, (Map<?, ?>) pPojo, pOwner);
    throw new ConversionException(this, pPojo);
  }

  @Override
  public ValueBigableMap<?, ?, ?> readValue(StructReader pReader, int pLen, IValueOwner pOwner) {
    // Parsing is left to ValueBigableMap with the reader and pLen.
    return new ValueBigableMap<>(this, pReader, pLen, pOwner);
  }
}
