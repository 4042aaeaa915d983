package eu.velvevo.orient.recordstruct.impl;

import eu.velvevo.orient.recordstruct.IStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.lib.primitive.ValueNull;
import eu.velvevo.orient.recordstruct.struct.ExtendedStructId;

/**
 * Serialises values into a growing byte buffer: core struct id, extended id bytes, a length header
 * as the struct's predefined length asks (none if fixed), then the content, as StructReader reads it.
 */
public class StructWriter implements IStructWriter {

  protected byte[] fBuf;
  protected int    fPos;

  /** Open values: header position, header size and predefined length, three ints each. */
  protected int[]  fStack = new int[48];
  protected int    fDepth;

  public StructWriter(int pBufSize) {
    fBuf = new byte[pBufSize];
  }

  public int capacity() {
    return fBuf.length;
  }

  public void reset() {
    fPos = 0;
    fDepth = 0;
  }

  /** Copy of the written bytes, padded with zeros (NULL values) up to pMinLen. */
  public byte[] toByteArray(int pMinLen) {
    byte[] vResult = new byte[Math.max(fPos, pMinLen)];
    System.arraycopy(fBuf, 0, vResult, 0, fPos);
    return vResult;
  }

  /** Number of bytes taken by the dyn-length form of pValue (7 bits per byte). */
  protected static int sizeDynLength(long pValue) {
    int vSize = 1;
    while ((pValue >>>= 7) != 0)
      vSize++;
    return vSize;
  }

  protected void ensure(int pLen) {
    if (fPos + pLen > fBuf.length) {
      byte[] vNew = new byte[Math.max(fBuf.length * 2, fPos + pLen)];
      System.arraycopy(fBuf, 0, vNew, 0, fPos);
      fBuf = vNew;
    }
  }

  /** Writes pValue in exactly pSize bytes at pAt: big-endian groups of 7 bits, high bit set on all but the last. */
  protected void putDynLength(int pAt, int pSize, long pValue) {
    for (int i = pSize - 1; i >= 0; i--) {
      fBuf[pAt + i] = (byte) ((pValue & 0x7F) | (i == pSize - 1 ? 0 : 0x80));
      pValue >>>= 7;
    }
  }

  public void startValue(IStruct<?> pStruct, int pStInfo) {
    ensure(6);
    fBuf[fPos++] = (byte) pStruct.getCoreStructId();
    ExtendedStructId vExtId = pStruct.getExtendedStructId();
    if (vExtId != null) {
      for (int i = 0; i < vExtId.getExtendedIdLength(); i++)
        fBuf[fPos++] = vExtId.getByte(i);
    }
    int vPredef = pStruct.getPredefinedLentgh();
    // pStInfo is the expected length: it sizes the dyn-length header, widened at endValue if needed.
    int vHeader = vPredef >= 0 ? 0 : vPredef == IStruct.LENGTH_DYNAMIC ? sizeDynLength(pStInfo < 0 ? 0 : pStInfo) : -vPredef;
    if (fDepth + 3 > fStack.length) {
      int[] vNew = new int[fStack.length * 2];
      System.arraycopy(fStack, 0, vNew, 0, fDepth);
      fStack = vNew;
    }
    fStack[fDepth++] = fPos;
    fStack[fDepth++] = vHeader;
    fStack[fDepth++] = vPredef;
    ensure(vHeader);
    fPos += vHeader;
  }

  public void endValue(IStruct<?> pStruct) {
    int vPredef = fStack[--fDepth];
    int vHeader = fStack[--fDepth];
    int vAt = fStack[--fDepth];
    int vStart = vAt + vHeader;
    int vLen = fPos - vStart;
    if (vPredef >= 0) {
      // A fixed-length content shorter than expected (a NULL in place of a value) is padded.
      if (vLen < vPredef) {
        ensure(vPredef - vLen);
        java.util.Arrays.fill(fBuf, fPos, vStart + vPredef, (byte) 0);
        fPos = vStart + vPredef;
      }
    } else if (vPredef == IStruct.LENGTH_DYNAMIC) {
      int vNeed = sizeDynLength(vLen);
      if (vNeed > vHeader) {
        ensure(vNeed - vHeader);
        System.arraycopy(fBuf, vStart, fBuf, vAt + vNeed, vLen);
        fPos += vNeed - vHeader;
        vHeader = vNeed;
      }
      putDynLength(vAt, vHeader, vLen);
    } else {
      for (int i = vHeader - 1; i >= 0; i--, vLen >>>= 8)
        fBuf[vAt + i] = (byte) vLen;
    }
  }

  public void addAsValueOrNull(IValue pValue) {
    (pValue == null ? ValueNull.NULL : pValue).writeValue(this);
  }

  public void addAsValue(IValue<?> pValue, byte[] pBuffer, int pOffset, int pLen) {
    startValue(pValue.getStruct(), pLen);
    ensure(pLen);
    System.arraycopy(pBuffer, pOffset, fBuf, fPos, pLen);
    fPos += pLen;
    endValue(pValue.getStruct());
  }

  public void addAsIntDynLength(int pValue) {
    addAsLongDynLength(pValue & 0xFFFFFFFFL);
  }

  public void addAsLongDynLength(long pValue) {
    int vSize = sizeDynLength(pValue);
    ensure(vSize);
    putDynLength(fPos, vSize, pValue);
    fPos += vSize;
  }

  /** Dyn-length count then the bytes. */
  public void addAsByteArray(byte[] pBuffer) {
    addAsIntDynLength(pBuffer.length);
    ensure(pBuffer.length);
    System.arraycopy(pBuffer, 0, fBuf, fPos, pBuffer.length);
    fPos += pBuffer.length;
  }

  public void addAsByte(byte pValue) {
    ensure(1);
    fBuf[fPos++] = pValue;
  }

  public void addAsBoolean(boolean pValue) {
    addAsByte(pValue ? (byte) 1 : (byte) 0);
  }

  public void addAsChar(char pValue) {
    addAsShort((short) pValue);
  }

  public void addAsShort(short pValue) {
    ensure(2);
    fBuf[fPos++] = (byte) (pValue >> 8);
    fBuf[fPos++] = (byte) pValue;
  }

  public void addAsInteger(int pValue) {
    ensure(4);
    for (int i = 24; i >= 0; i -= 8)
      fBuf[fPos++] = (byte) (pValue >> i);
  }

  public void addAsLong(long pValue) {
    ensure(8);
    for (int i = 56; i >= 0; i -= 8)
      fBuf[fPos++] = (byte) (pValue >> i);
  }

  /** Dyn-length byte count (2 per char) then the chars; null is written as "". */
  public void addAsString(String pValue) {
    if (pValue == null)
      pValue = "";
    addAsIntDynLength(pValue.length() * Character.BYTES);
    writeChars(pValue);
  }

  public void writeChars(CharSequence pCs) {
    int vLen = pCs.length();
    ensure(vLen * 2);
    for (int i = 0; i < vLen; i++) {
      char vC = pCs.charAt(i);
      fBuf[fPos++] = (byte) (vC >> 8);
      fBuf[fPos++] = (byte) vC;
    }
  }

  /** Names the next field; only meant for tracing writers. */
  public void info(String pMsg) {
  }
}
