/*
 * Converts ORID pojos to ValueSubRecord, a value pointing to a separate record by its RID. The
 * struct length is fixed to the full serialized length of TypesBase.RID, because the stored
 * content is one complete RID value.
 */
package eu.velvevo.orient.recordstruct.lib.base;

import com.orientechnologies.orient.core.id.ORID;

import eu.velvevo.orient.recordstruct.IValueOwner;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.struct.ConversionException;
import eu.velvevo.orient.recordstruct.struct.StructAbstract;
import eu.velvevo.orient.recordstruct.types.TypesBase;

/**
 * Struct of ValueSubRecord: its content is the RID value of the separate record.
 */
public class StructSubRecord extends StructAbstract<ValueSubRecord> {

  public StructSubRecord(int pCoreStructId) {
    super(pCoreStructId, TypesBase.RID.getFullSerializedLentgh(), null);
  }

  @Override
  public ValueSubRecord toValue(Object pPojo, IValueOwner pOwner) {
    // Null gives a sub-record value without a record id, owned by pOwner.
    if (pPojo == null)
      return new ValueSubRecord(pOwner);
    if (pPojo instanceof ORID)
      return new ValueSubRecord((ORID) pPojo, pOwner);
    throw new ConversionException(this, pPojo);
  }

  @Override
  public ValueSubRecord readValue(StructReader pReader, int pLen, IValueOwner pOwner) {
    // The nested value read from the stream must be a ValueRID, or the cast fails.
    return new ValueSubRecord((ValueRID) pReader.getAsValue(), pOwner);
  }
}
