/*
 * Builds ValueBlob values for a dynamic-length struct. Only a null pojo converts, and stored
 * content is read by the ValueBlob constructor from the reader.
 */
package eu.velvevo.orient.recordstruct.lib.base;

import eu.velvevo.orient.recordstruct.IValueOwner;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.struct.ConversionException;
import eu.velvevo.orient.recordstruct.struct.StructAbstract;

/**
 * Struct of ValueBlob, a reference to a file of the blob manager.
 */
public class StructBlob extends StructAbstract<ValueBlob> {

  public StructBlob(int pCoreStructId) {
    super(pCoreStructId, LENGTH_DYNAMIC, null);
  }

  @Override
  public ValueBlob toValue(Object pPojo, IValueOwner pOwner) {
    // Any non-null pojo throws ConversionException.
    if (pPojo == null) return new ValueBlob(pOwner);
    throw new ConversionException(this, pPojo);
  }

  @Override
  public ValueBlob readValue(StructReader pReader, int pLen, IValueOwner pOwner) {
    // pLen is not passed on; StructReader.getAsValue moves past the stored length afterwards in
    // any case.
    return new ValueBlob(pReader, pOwner);
  }
}
