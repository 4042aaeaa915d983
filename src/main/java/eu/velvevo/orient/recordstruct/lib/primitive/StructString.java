package eu.velvevo.orient.recordstruct.lib.primitive;

import eu.velvevo.orient.recordstruct.IValueOwner;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.struct.StructAbstract;

/**
 * Struct of strings, stored as a dyn-length byte count then 2 bytes per char.
 */
public class StructString extends StructAbstract<ValueString> {

  /** Stored strings longer than this (in bytes) are decoded only when first read. */
  public static int sThresholdLengthForLazyRead = 256;

  public StructString(int pCoreStructId) {
    super(pCoreStructId, LENGTH_DYNAMIC, null);
    addBindingClass(String.class);
  }

  @Override
  public ValueString toValue(Object pPojo, IValueOwner pOwner) {
    if (pPojo instanceof ValueString)
      return (ValueString) pPojo;
    return new ValueString(pPojo == null ? null : pPojo.toString());
  }

  @Override
  public ValueString readValue(StructReader pReader, int pLen, IValueOwner pOwner) {
    return new ValueString(pReader.readString(pLen));
  }
}
