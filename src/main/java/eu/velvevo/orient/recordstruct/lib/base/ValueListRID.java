package eu.velvevo.orient.recordstruct.lib.base;

import com.orientechnologies.orient.core.id.ORID;
import com.orientechnologies.orient.core.id.ORecordId;
import com.orientechnologies.orient.core.serialization.OBinaryProtocol;

import eu.velvevo.orient.recordstruct.IValueOwner;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.value.ValueListImmutableFixed;
/**
 * List of record ids kept as raw bytes: a 2-byte cluster id then an 8-byte position per entry.
 */
public class ValueListRID extends ValueListImmutableFixed<ORID> {

  public ValueListRID(int pCapacity, IValueOwner pOwner) {
    super(pCapacity, pOwner);
  }

  public ValueListRID(StructReader pReader, int pLen, IValueOwner pOwner) {
    super(pReader, pLen, pOwner);
  }

  @Override
  protected int getFixedLengthEntry() {
    return ORecordId.PERSISTENT_SIZE;
  }

  @Override
  protected ORID readEntry(int pIndex) {
    int vOffset = index2Offset(pIndex);
    return new ORecordId(OBinaryProtocol.bytes2short(fRawEntries, vOffset), OBinaryProtocol.bytes2long(fRawEntries, vOffset + 2));
  }

  @Override
  protected void writeEntry(ORID pElt, int pIndex) {
    int vOffset = index2Offset(pIndex);
    // A null entry is stored as the invalid id -1:-1.
    OBinaryProtocol.short2bytes((short) (pElt != null ? pElt.getClusterId() : -1), fRawEntries, vOffset);
    OBinaryProtocol.long2bytes(pElt != null ? pElt.getClusterPosition() : -1, fRawEntries, vOffset + 2);
  }
}
