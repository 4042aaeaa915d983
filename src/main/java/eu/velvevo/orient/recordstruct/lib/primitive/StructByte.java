/*
 * Struct for single-byte values. It turns a Byte, or an existing ValueByte, into a ValueByte, and
 * reads one byte back from a stream.
 */
package eu.velvevo.orient.recordstruct.lib.primitive;

import eu.velvevo.orient.recordstruct.IValueOwner;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.struct.ConversionException;
import eu.velvevo.orient.recordstruct.struct.StructAbstract;

/**
 * Struct of 1-byte values (ValueByte).
 */
public class StructByte extends StructAbstract<ValueByte> {

  public StructByte(int pCoreStructId) {
    // Fixed length of 1 byte, with Byte bound as this struct's pojo class.
    super(pCoreStructId, 1, null);
    addBindingClass(Byte.class);
  }

  @Override
  public ValueByte toValue(Object pPojo, IValueOwner pOwner) {
    // An existing ValueByte is returned as it is, not copied.
    if (pPojo instanceof ValueByte)
      return (ValueByte) pPojo;
    if (pPojo instanceof Byte)
      return new ValueByte((Byte) pPojo);
    // Anything else, null included, raises ConversionException.
    throw new ConversionException(this, pPojo);
  }

  @Override
  public ValueByte readValue(StructReader pReader, int pLen, IValueOwner pOwner) {
    return new ValueByte(pReader.getAsByte());
  }
}
