/*
 * Stores a list of longs in one byte array, 8 bytes per entry. Entries are encoded and decoded at
 * index2Offset through OBinaryProtocol's long conversions.
 */
package eu.velvevo.orient.recordstruct.lib.base;

import com.orientechnologies.orient.core.serialization.OBinaryProtocol;

import eu.velvevo.orient.recordstruct.IStruct;
import eu.velvevo.orient.recordstruct.IValueList;
import eu.velvevo.orient.recordstruct.IValueOwner;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.types.TypesBase;
import eu.velvevo.orient.recordstruct.value.ValueListImmutableFixed;

import java.util.List;

public class ValueListLong extends ValueListImmutableFixed<Long> implements IValueList<Long> {
  public ValueListLong(IValueOwner pOwner) {
    super(pOwner);
  }

  public ValueListLong(int pCapacity, IValueOwner pOwner) {
    super(pCapacity, pOwner);
  }

  public ValueListLong(List<?> pValue, IValueOwner pOwner) {
    super(pValue, pOwner);
  }

  public ValueListLong(StructReader pReader, int pLen, IValueOwner pOwner) {
    super(pReader, pLen, pOwner);
  }

  @Override
  public IStruct getStruct() {
    return TypesBase.LIST_LONG;
  }

  @Override
  protected int getFixedLengthEntry() {
    return 8;
  }

  @Override
  protected Long readEntry(int pIndex) {
    return OBinaryProtocol.bytes2long(fRawEntries, index2Offset(pIndex));
  }

  @Override
  protected void writeEntry(Long pElt, int pIndex) {
    // A null element is stored as 0, so it reads back as 0L rather than null.
    OBinaryProtocol.long2bytes(pElt != null ? pElt.longValue() : 0, fRawEntries, index2Offset(pIndex));
  }
}
