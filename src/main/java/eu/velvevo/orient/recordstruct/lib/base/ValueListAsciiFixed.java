/*
 * Stores a list of fixed-width strings in one byte array. Each entry takes the struct's fixed
 * length in bytes, starting at index2Offset of its index. A null entry is written as a run of -1
 * bytes, and any entry whose first byte is -1 reads back as null.
 */
package eu.velvevo.orient.recordstruct.lib.base;

import eu.velvevo.orient.recordstruct.IStruct;
import eu.velvevo.orient.recordstruct.IValueList;
import eu.velvevo.orient.recordstruct.IValueOwner;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.value.ValueListImmutableFixed;

import java.util.List;

public class ValueListAsciiFixed extends ValueListImmutableFixed<String> implements IValueList<String> {

  protected StructListAsciiFixed fStruct;

  public ValueListAsciiFixed(StructListAsciiFixed pStruct, IValueOwner pOwner) {
    super(pOwner);
    fStruct = pStruct;
  }

  public ValueListAsciiFixed(StructListAsciiFixed pStruct, int pCapacity, IValueOwner pOwner) {
    super(pCapacity, pOwner);
    fStruct = pStruct;
  }

  public ValueListAsciiFixed(StructListAsciiFixed pStruct, List<?> pValue, IValueOwner pOwner) {
    super(pValue, pOwner);
    fStruct = pStruct;
  }

  public ValueListAsciiFixed(StructListAsciiFixed pStruct, StructReader pReader, int pLen, IValueOwner pOwner) {
    super(pReader, pLen, pOwner);
    fStruct = pStruct;
  }

  @Override
  public IStruct getStruct() {
    return fStruct;
  }

  @Override
  protected int getFixedLengthEntry() {
    return fStruct.getFixedLength();
  }

  @Override
  protected String readEntry(int pIndex) {
    int vOffset = index2Offset(pIndex);
    if (fRawEntries[vOffset] == -1) {
      return null;
    }
    // Decodes exactly the fixed number of bytes from the offset with the platform default charset.
    return new String(fRawEntries, vOffset, fStruct.getFixedLength());
  }

  @Override
  protected void writeEntry(String pElt, int pIndex) {
    int vOffset = index2Offset(pIndex);
    int vLen = fStruct.getFixedLength();
    if (pElt != null) {
      // Each char is cast to a byte, keeping only its low 8 bits, and exactly the fixed number of
      // chars are written.
      for (int i = 0; i < vLen; i++) {
        fRawEntries[vOffset++] = (byte) pElt.charAt(i);
      }
    } else {
      for (int i = 0; i < vLen; i++) {
        fRawEntries[vOffset++] = -1;
      }
    }
  }
}
