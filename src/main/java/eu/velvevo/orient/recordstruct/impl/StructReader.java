package eu.velvevo.orient.recordstruct.impl;

import eu.velvevo.orient.recordstruct.IStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueOwner;
import eu.velvevo.orient.recordstruct.lib.primitive.ValueNull;
import eu.velvevo.orient.recordstruct.struct.StructAbstract.CoreExtStruct;
import eu.velvevo.orient.recordstruct.struct.StructProvider;

import java.util.ArrayList;

/**
 * Reads values written by StructWriter from a byte buffer. Values are built with the owner on top
 * of the owner stack (pushOwner/popOwner).
 */
public class StructReader {

  protected byte[]                 fBuf;
  protected int                    fPos;
  protected ArrayList<IValueOwner> fOwners = new ArrayList<IValueOwner>(4);

  public StructReader(byte[] pBuf, int pPos, IValueOwner pOwner) {
    fBuf = pBuf;
    fPos = pPos;
    fOwners.add(pOwner);
  }

  public int getPosition() {
    return fPos;
  }

  public byte[] getUnderlyingBuffer() {
    return fBuf;
  }

  public void pushOwner(IValueOwner pOwner) {
    fOwners.add(pOwner);
  }

  public IValueOwner popOwner() {
    return fOwners.remove(fOwners.size() - 1);
  }

  public IValueOwner peekOwner() {
    return fOwners.get(fOwners.size() - 1);
  }

  /** Reads the struct id: the core id byte, then the extended id bytes for cores 251 to 255. */
  protected IStruct<?> readStruct() {
    IStruct<?> vStruct = StructProvider.getStructByCoreId(fBuf[fPos++]);
    if (vStruct instanceof CoreExtStruct) {
      CoreExtStruct vCore = (CoreExtStruct) vStruct;
      byte[] vB = fBuf;
      int vP = fPos;
      switch (vCore.getExtendedIdLength()) {
      case 1:
        vStruct = vCore.getStruct(vB[vP]);
        break;
      case 2:
        vStruct = vCore.getStruct(vB[vP], vB[vP + 1]);
        break;
      case 3:
        vStruct = vCore.getStruct(vB[vP], vB[vP + 1], vB[vP + 2]);
        break;
      case 4:
        vStruct = vCore.getStruct(vB[vP], vB[vP + 1], vB[vP + 2], vB[vP + 3]);
        break;
      default:
        vStruct = vCore.getStruct(vB[vP], vB[vP + 1], vB[vP + 2], vB[vP + 3], vB[vP + 4]);
      }
      fPos += vCore.getExtendedIdLength();
    }
    return vStruct;
  }

  /** Reads the length header of a value of pStruct (none for a fixed length). */
  protected int readLength(IStruct<?> pStruct) {
    int vPredef = pStruct.getPredefinedLentgh();
    if (vPredef >= 0)
      return vPredef;
    if (vPredef == IStruct.LENGTH_DYNAMIC)
      return getAsIntDynLength();
    int vLen = 0;
    for (int i = 0; i < -vPredef; i++)
      vLen = (vLen << 8) | (fBuf[fPos++] & 0xFF);
    return vLen;
  }

  /** Reads a value; the position is then set after its stored length, even if read lazily. */
  @SuppressWarnings("unchecked")
  public <RET extends IValue<?>> RET getAsValue() {
    IStruct<?> vStruct = readStruct();
    int vLen = readLength(vStruct);
    int vStart = fPos;
    IValue<?> vValue = vStruct.readValue(this, vLen, peekOwner());
    fPos = vStart + vLen;
    return (RET) vValue;
  }

  /** As getAsValue, but a NULL value gives null. */
  @SuppressWarnings("unchecked")
  public <RET> RET getAsValueOrNull() {
    IValue<?> vValue = getAsValue();
    return vValue == ValueNull.NULL ? null : (RET) vValue;
  }

  public void skipValue() {
    IStruct<?> vStruct = readStruct();
    int vLen = readLength(vStruct);
    fPos += vLen;
  }

  public int getAsIntDynLength() {
    long vValue = 0;
    byte vB;
    do {
      vB = fBuf[fPos++];
      vValue = (vValue << 7) | (vB & 0x7F);
    } while (vB < 0);
    return (int) vValue;
  }

  public byte getAsByte() {
    return fBuf[fPos++];
  }

  public void skipByte() {
    fPos++;
  }

  public short getAsShort() {
    return (short) (((fBuf[fPos++] & 0xFF) << 8) | (fBuf[fPos++] & 0xFF));
  }

  public int getAsInteger() {
    int vValue = 0;
    for (int i = 0; i < 4; i++)
      vValue = (vValue << 8) | (fBuf[fPos++] & 0xFF);
    return vValue;
  }

  public long getAsLong() {
    long vValue = 0;
    for (int i = 0; i < 8; i++)
      vValue = (vValue << 8) | (fBuf[fPos++] & 0xFF);
    return vValue;
  }

  /** Reads a string written by addAsString. */
  public String getAsString() {
    return readString(getAsIntDynLength());
  }

  /** Reads pLen bytes as chars (2 bytes each, as written by writeChars). */
  public String readString(int pLen) {
    char[] vChars = new char[pLen / 2];
    for (int i = 0; i < vChars.length; i++, fPos += 2)
      vChars[i] = (char) (((fBuf[fPos] & 0xFF) << 8) | (fBuf[fPos + 1] & 0xFF));
    return new String(vChars);
  }
}
