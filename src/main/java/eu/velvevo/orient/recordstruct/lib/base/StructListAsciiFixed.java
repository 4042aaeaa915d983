package eu.velvevo.orient.recordstruct.lib.base;

import eu.velvevo.orient.recordstruct.IStructList;
import eu.velvevo.orient.recordstruct.IValueOwner;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.struct.ExtendedStructId;
import eu.velvevo.orient.recordstruct.struct.StructAbstract;

/**
 * Struct of ValueListAsciiFixed: a list of strings of getFixedLength() one-byte chars each.
 */
public class StructListAsciiFixed extends StructAbstract<ValueListAsciiFixed> implements IStructList<String> {

  protected int fFixedLength;

  public StructListAsciiFixed(ExtendedStructId pExtendedId, int pFixedLength, String pName) {
    super(pExtendedId, LENGTH_DYNAMIC, pName);
    fFixedLength = pFixedLength;
  }

  public int getFixedLength() {
    return fFixedLength;
  }

  @Override
  public ValueListAsciiFixed toValue(Object pPojo, IValueOwner pOwner) {
    return IStructList.listValue(this, pPojo, pOwner);
  }

  /*
   * The value's constructors size the buffer from getFixedLengthEntry() before its struct field is
   * set, so the values are built as subclasses that read the length from this struct.
   */
  @Override
  public ValueListAsciiFixed readValue(StructReader pReader, int pLen, IValueOwner pOwner) {
    return new ValueListAsciiFixed(this, pReader, pLen, pOwner) {
      @Override
      protected int getFixedLengthEntry() {
        return fFixedLength;
      }
    };
  }

  @SuppressWarnings("unchecked")
  @Override
  public <RET> RET newValue(int pCapacity, IValueOwner pOwner) {
    return (RET) new ValueListAsciiFixed(this, pCapacity, pOwner) {
      @Override
      protected int getFixedLengthEntry() {
        return fFixedLength;
      }
    };
  }
}
