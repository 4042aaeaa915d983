/*
 * Converts ORID pojos to ValueRID and reads ValueRID from its fixed-size binary form; ORecordId is
 * registered as a bound class.
 */
package eu.velvevo.orient.recordstruct.lib.base;

import com.orientechnologies.orient.core.id.ORID;
import com.orientechnologies.orient.core.id.ORecordId;

import eu.velvevo.orient.recordstruct.IValueOwner;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.struct.ConversionException;
import eu.velvevo.orient.recordstruct.struct.StructAbstract;

/**
 * Struct of ValueRID: 10 bytes (short cluster id, long cluster position); bound to ORecordId.
 */
public class StructRID extends StructAbstract<ValueRID> {

  public StructRID(int pCoreStructId) {
    // The fixed length matches readValue, which consumes exactly one short and one long.
    super(pCoreStructId, ORecordId.PERSISTENT_SIZE, null);
    addBindingClass(ORecordId.class);
  }

  @Override
  public ValueRID toValue(Object pPojo, IValueOwner pOwner) {
    // A null pojo gives the invalid id of ValueRID().
    if (pPojo == null)
      return new ValueRID();
    if (pPojo instanceof ORID)
      return new ValueRID((ORID) pPojo);
    throw new ConversionException(this, pPojo);
  }

  @Override
  public ValueRID readValue(StructReader pReader, int pLen, IValueOwner pOwner) {
    ValueRID vRid = new ValueRID();
    // The cluster id is read before the position, the same order ValueRID.writeValue writes them;
    // pLen is not needed.
    vRid.clusterId = pReader.getAsShort();
    vRid.clusterPosition = pReader.getAsLong();
    return vRid;
  }
}
