/*
 * Struct for 4-byte integers. It yields plain ValueInteger objects, or ValueIntegerCustom objects
 * bound to this struct when an index name is set. toValue, readValue and isNewValue all branch on
 * useCustomValue, so the choice follows fIndexName at the time of each call.
 */
package eu.velvevo.orient.recordstruct.lib.primitive;

import eu.velvevo.orient.recordstruct.IValueOwner;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.struct.ConversionException;
import eu.velvevo.orient.recordstruct.struct.StructIndexableAbstract;

/**
 * Struct of 4-byte integers; with an index name set, values are ValueIntegerCustom.
 */
public class StructInteger extends StructIndexableAbstract<ValueInteger> {

  public StructInteger(int pCoreStructId) {
    super(pCoreStructId, 4, null);
    addBindingClass(Integer.class);
    addBindingClass(int.class);
  }

  @Override
  public ValueInteger toValue(Object pPojo, IValueOwner pOwner) {
    // Null becomes zero instead of an error.
    if (pPojo == null)
      return useCustomValue() ? new ValueIntegerCustom(this, 0) : new ValueInteger(0);
    if (pPojo instanceof ValueInteger) {
      // A value already of this struct is reused. A value of another struct is unwrapped to its
      // Integer and rebuilt, so it takes this struct's custom choice.
      if (((ValueInteger) pPojo).getStruct() == this)
        return (ValueInteger) pPojo;
      pPojo = ((ValueInteger) pPojo).getPojo();
    }
    // This is an exact class check, so a Byte, Long or other Number raises ConversionException
    // instead of being widened.
    if (pPojo.getClass() == Integer.class)
      return useCustomValue() ? new ValueIntegerCustom(this, (Integer) pPojo) : new ValueInteger((Integer) pPojo);
    throw new ConversionException(this, pPojo);
  }

  @Override
  public ValueInteger readValue(StructReader pReader, int pLen, IValueOwner pOwner) {
    return useCustomValue() ? new ValueIntegerCustom(this, pReader) : new ValueInteger(pReader);
  }

  protected boolean useCustomValue() {
    return fIndexName != null;
  }

  @Override
  protected boolean isNewValue(ValueInteger pValue) {
    // Plain values always count as new; custom values report their own state.
    return pValue instanceof ValueIntegerCustom ? ((ValueIntegerCustom) pValue).isNew() : true;
  }
}
