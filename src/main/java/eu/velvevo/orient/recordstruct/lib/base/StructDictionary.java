/*
 * Builds ValueDictionary values for a dynamic-length struct, either empty for a null pojo, from a
 * Map pojo, or from stored bytes. Reading hands the value its start position and length rather
 * than decoded entries.
 */
package eu.velvevo.orient.recordstruct.lib.base;

import eu.velvevo.orient.recordstruct.IValueOwner;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.struct.ConversionException;
import eu.velvevo.orient.recordstruct.struct.StructAbstract;

import java.util.Map;

/**
 * Struct of ValueDictionary (String keys); bound to java.util.Map pojos.
 */
public class StructDictionary extends StructAbstract<ValueDictionary<?>> {

  public StructDictionary(int pCoreStructId) {
    super(pCoreStructId, LENGTH_DYNAMIC, null);
    addBindingSuperClass(Map.class);
  }

  @Override
  public ValueDictionary<?> toValue(Object pPojo, IValueOwner pOwner) {
    if (pPojo == null)
      return new ValueDictionary<>(pOwner);
    if (pPojo instanceof Map)
      return new ValueDictionary<>((Map<?, ?>) pPojo, pOwner);
    // Any pojo that is neither null nor a Map is rejected.
    throw new ConversionException(this, pPojo);
  }

  @Override
  public ValueDictionary<?> readValue(StructReader pReader, int pLen, IValueOwner pOwner) {
    // The position here is already past the struct id and length header, so it marks the first
    // content byte. The reader is skipped past pLen afterwards whatever the value reads.
    return new ValueDictionary<>(pReader, pReader.getPosition(), pLen, pOwner);
  }
}
