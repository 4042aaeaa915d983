/*
 * Builds lists of longs for a dynamic-length struct. fCached, fixed at construction, picks the
 * class for both reading and new values: ValueListLongCached when set, ValueListLong otherwise.
 * toValue goes through IStructList.listValue, so a null pojo gives an empty list with capacity 12,
 * a List gives a list sized to it and filled with addAll, and anything else throws
 * ConversionException.
 */
package eu.velvevo.orient.recordstruct.lib.base;

import com.orientechnologies.orient.core.serialization.OBinaryProtocol;

import eu.velvevo.orient.recordstruct.IStruct;
import eu.velvevo.orient.recordstruct.IStructList;
import eu.velvevo.orient.recordstruct.IValueList;
import eu.velvevo.orient.recordstruct.IValueOwner;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.struct.StructAbstract;
import eu.velvevo.orient.recordstruct.value.ValueListImmutableFixedCached;

/**
 * Struct of a list of longs of 8 bytes each: ValueListLong, or ValueListLongCached that keeps the
 * decoded entries when built as cached.
 */
public class StructListLong extends StructAbstract<IValueList<Long>> implements IStructList<Long> {

  /**
   * Set once in the constructor, so every value built by one instance is of the same class.
   */
  protected boolean fCached;

  public StructListLong(int pCoreStructId, boolean pCached) {
    super(pCoreStructId, LENGTH_DYNAMIC, null);
    fCached = pCached;
  }

  @Override
  public IValueList<Long> toValue(Object pPojo, IValueOwner pOwner) {
    return IStructList.listValue(this, pPojo, pOwner);
  }

  @Override
  public IValueList<Long> readValue(StructReader pReader, int pLen, IValueOwner pOwner) {
    return fCached ? new ValueListLongCached(this, pReader, pLen, pOwner) : new ValueListLong(pReader, pLen, pOwner);
  }

  @SuppressWarnings("unchecked")
  @Override
  public <RET> RET newValue(int pCapacity, IValueOwner pOwner) {
    return (RET) (fCached ? new ValueListLongCached(this, pCapacity, pOwner) : new ValueListLong(pCapacity, pOwner));
  }

  /**
   * List of longs that keeps the decoded entries.
   */
  public static class ValueListLongCached extends ValueListImmutableFixedCached<Long> {
    /**
     * Kept because getStruct returns it, so the value reports the exact instance that built it.
     */
    protected StructListLong fStruct;

    public ValueListLongCached(StructListLong pStruct, int pCapacity, IValueOwner pOwner) {
      super(pCapacity, pOwner);
      fStruct = pStruct;
    }

    public ValueListLongCached(StructListLong pStruct, StructReader pReader, int pLen, IValueOwner pOwner) {
      super(pReader, pLen, pOwner);
      fStruct = pStruct;
    }

    @Override
    public IStruct getStruct() {
      return fStruct;
    }

    /**
     * Each entry takes 8 bytes, the size that long2bytes and bytes2long use.
     */
    @Override
    protected int getFixedLengthEntry() {
      return 8;
    }

    @Override
    protected Long unmarshallEntry(int pIndex) {
      // Decodes the 8 bytes found at the offset that index2Offset gives for pIndex in fRawEntries.
      return OBinaryProtocol.bytes2long(fRawEntries, index2Offset(pIndex));
    }

    @Override
    protected void marshallEntry(Long pElt, int pIndex) {
      // A null element is stored as 0, so it reads back as 0L rather than null.
      OBinaryProtocol.long2bytes(pElt != null ? pElt.longValue() : 0, fRawEntries, index2Offset(pIndex));
    }
  }
}
