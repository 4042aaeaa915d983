/*
 * Converts long values to and from their stored form for one struct, producing either a plain
 * ValueLong tied to the shared TypesPrimitives.LONG struct or a ValueLongCustom tied to this
 * instance. The choice rests only on useCustomValue, that is whether the inherited index name is
 * set. Custom values carry a new flag and route persist steps back to this struct, and isNewValue
 * reads that flag for the indexable base.
 */
package eu.velvevo.orient.recordstruct.lib.primitive;

import eu.velvevo.orient.recordstruct.IValueOwner;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.struct.ConversionException;
import eu.velvevo.orient.recordstruct.struct.ExtendedStructId;
import eu.velvevo.orient.recordstruct.struct.StructIndexableAbstract;

public class StructLong extends StructIndexableAbstract<ValueLong> {

  // ----------------------------------------------------------------------------------------------
  // --- Constructors -------------------------------------------------------------------
  // ----------------------------------------------------------------------------------------------

  public StructLong(int pCoreStructId) {
    // Stored length is a fixed 8 bytes with no struct name; only this core-id constructor
    // registers both boxed and primitive long as binding classes, the extended-id one does not.
    super(pCoreStructId, 8, null);
    addBindingClass(Long.class);
    addBindingClass(long.class);
  }

  public StructLong(ExtendedStructId pExtendedId) {
    super(pExtendedId, 8, null);
  }

  // ----------------------------------------------------------------------------------------------
  // --- Over IStruct -------------------------------------------------------------------
  // ----------------------------------------------------------------------------------------------

  @Override
  public ValueLong toValue(Object pPojo, IValueOwner pOwner) {
    // Null becomes a value of 0L rather than a null value.
    if (pPojo == null)
      return useCustomValue() ? new ValueLongCustom(this, 0L) : new ValueLong(0L);
    if (pPojo instanceof ValueLong) {
      // A value already bound to this struct is reused; one bound to another struct is rebuilt so
      // getStruct returns this instance.
      if (((ValueLong)pPojo).getStruct() == this) return (ValueLong)pPojo;
      return useCustomValue() ? new ValueLongCustom(this, ((ValueLong)pPojo).getPojo()) : new ValueLong(((ValueLong)pPojo).getPojo());
    }
    // The class must be exactly Long, so an Integer or other Number falls through to
    // ConversionException.
    if (pPojo.getClass() == Long.class) return useCustomValue() ? new ValueLongCustom(this, (Long)pPojo) : new ValueLong((Long)pPojo);
    throw new ConversionException(this, pPojo);
  }

  @Override
  public ValueLong readValue(StructReader pReader, int pLen, IValueOwner pOwner) {
    // pLen is not used, as the reader yields the long directly; a custom value read here starts as
    // not new.
    return useCustomValue() ? new ValueLongCustom(this, pReader) : new ValueLong(pReader);
  }

  // ----------------------------------------------------------------------------------------------
  // --- Over IStructIndexable -------------------------------------------------------------------
  // ----------------------------------------------------------------------------------------------

  protected boolean useCustomValue() {
    return fIndexName != null;
  }

  @Override
  protected boolean isNewValue(ValueLong pValue) {
    // A plain ValueLong has no new flag and is always treated as new.
    return pValue instanceof ValueLongCustom ? ((ValueLongCustom)pValue).isNew() : true;
  }

}
