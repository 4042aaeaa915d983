package eu.velvevo.orient.recordstruct.lib.primitive;

import eu.velvevo.orient.recordstruct.impl.StructReader;

/**
 * A stored ValueStringCustom whose chars are decoded from the record buffer on first read.
 */
public class ValueStringCustomLazy extends ValueStringCustom {

  protected byte[] fBuf;
  protected int    fPos;
  protected int    fLen;

  public ValueStringCustomLazy(StructStringCustom pStruct, StructReader pReader, int pPos, int pLen) {
    super(pStruct);
    fBuf = pReader.getUnderlyingBuffer();
    fPos = pPos;
    fLen = pLen;
  }

  @Override
  public String getPojo() {
    if (fBuf != null) {
      fPojo = new StructReader(fBuf, fPos, null).readString(fLen);
      fBuf = null;
    }
    return fPojo;
  }
}
