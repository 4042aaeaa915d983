/*
 * Holds an identifier of one to five signed bytes, together with its length and a dash-joined text
 * form built once in the constructor. Instances are compared, hashed and tested for equality byte
 * by byte, so they can be sorted and used as hash map keys, as the CoreExtStruct registry does.
 * Byte slots past the length stay zero.
 */
package eu.velvevo.orient.recordstruct.struct;

import com.orientechnologies.common.exception.OException;

public class ExtendedStructId implements Comparable<ExtendedStructId> {

  /**
   * Finds up to three dashes and picks the constructor by how many it found, parsing each piece
   * with Byte.parseByte. For example, "3-7" has one dash at index 1 and no later one, so it yields
   * length 2 with bytes 3 and 7. A piece that is not a number, or is outside -128..127, raises
   * NumberFormatException.
   */
  public static ExtendedStructId fromString(String pStringExtendedId) {
    int vStart2 = pStringExtendedId.indexOf('-');

    if (vStart2 < 0)
      return new ExtendedStructId(Byte.parseByte(pStringExtendedId));

    int vStart3 = pStringExtendedId.indexOf('-', vStart2 + 1);

    if (vStart3 < 0)
      return new ExtendedStructId(Byte.parseByte(pStringExtendedId.substring(0, vStart2)), Byte.parseByte(pStringExtendedId.substring(vStart2 + 1, pStringExtendedId.length())));

    int vStart4 = pStringExtendedId.indexOf('-', vStart3 + 1);

    if (vStart4 < 0)
      return new ExtendedStructId(Byte.parseByte(pStringExtendedId.substring(0, vStart2)), Byte.parseByte(pStringExtendedId.substring(vStart2 + 1, vStart3)),
          Byte.parseByte(pStringExtendedId.substring(vStart3 + 1, pStringExtendedId.length())));

    return new ExtendedStructId(Byte.parseByte(pStringExtendedId.substring(0, vStart2)), Byte.parseByte(pStringExtendedId.substring(vStart2 + 1, vStart3)),
        Byte.parseByte(pStringExtendedId.substring(vStart3 + 1, vStart4)), Byte.parseByte(pStringExtendedId.substring(vStart4 + 1, pStringExtendedId.length())));
  }

  /**
   * Slots past fLength keep their default of zero, and getByte, hashCode and equals all read them.
   */
  protected byte   fByte1;
  protected byte   fByte2;
  protected byte   fByte3;
  protected byte   fByte4;
  protected byte   fByte5;

  /**
   * Number of meaningful bytes, from 1 to 5, set by the constructor used; fString caches what
   * toString returns.
   */
  protected int    fLength;
  protected String fString;

  /**
   * Each int argument is narrowed to a byte that keeps its low eight bits, so 200 is stored as -56
   * and printed that way.
   */
  public ExtendedStructId(int pByte1) {
    fByte1 = (byte) pByte1;
    fLength = 1;
    fString = Byte.toString(fByte1);
  }

  public ExtendedStructId(int pByte1, int pByte2) {
    fByte1 = (byte) pByte1;
    fByte2 = (byte) pByte2;
    fLength = 2;
    fString = Byte.toString(fByte1) + "-" + Byte.toString(fByte2);
  }

  public ExtendedStructId(int pByte1, int pByte2, int pByte3) {
    fByte1 = (byte) pByte1;
    fByte2 = (byte) pByte2;
    fByte3 = (byte) pByte3;
    fLength = 3;
    fString = Byte.toString(fByte1) + "-" + Byte.toString(fByte2) + "-" + Byte.toString(fByte3);
  }

  public ExtendedStructId(int pByte1, int pByte2, int pByte3, int pByte4) {
    fByte1 = (byte) pByte1;
    fByte2 = (byte) pByte2;
    fByte3 = (byte) pByte3;
    fByte4 = (byte) pByte4;
    fLength = 4;
    fString = Byte.toString(fByte1) + "-" + Byte.toString(fByte2) + "-" + Byte.toString(fByte3) + "-" + Byte.toString(fByte4);
  }

  public ExtendedStructId(int pByte1, int pByte2, int pByte3, int pByte4, int pByte5) {
    fByte1 = (byte) pByte1;
    fByte2 = (byte) pByte2;
    fByte3 = (byte) pByte3;
    fByte4 = (byte) pByte4;
    fByte5 = (byte) pByte5;
    fLength = 5;
    fString = Byte.toString(fByte1) + "-" + Byte.toString(fByte2) + "-" + Byte.toString(fByte3) + "-" + Byte.toString(fByte4) + "-" + Byte.toString(fByte5);
  }

  public int getExtendedIdLength() {
    return fLength;
  }

  /**
   * Offsets 0 to 4 map to the five slots whatever the length, so an offset past the length returns
   * zero; any other offset raises OException.
   */
  public byte getByte(int pOffset) {
    switch (pOffset) {
    case 0:
      return fByte1;
    case 1:
      return fByte2;
    case 2:
      return fByte3;
    case 3:
      return fByte4;
    case 4:
      return fByte5;
    default:
      throw new OException("Offset " + pOffset + " not allowed.");
    }
  }

  public byte getByte1() {
    return fByte1;
  }

  public byte getByte2() {
    return fByte2;
  }

  public byte getByte3() {
    return fByte3;
  }

  public byte getByte4() {
    return fByte4;
  }

  public byte getByte5() {
    return fByte5;
  }

  /**
   * Compares signed bytes in order, and only up to this instance's length: (1,-1) sorts before
   * (1,1), and (1) compared with (1,5) returns 0.
   */
  public int compareTo(ExtendedStructId pO) {
    if (fByte1 > pO.fByte1)
      return 1;
    if (fByte1 < pO.fByte1)
      return -1;
    if (fLength > 1) {
      if (fByte2 > pO.fByte2)
        return 1;
      if (fByte2 < pO.fByte2)
        return -1;
      if (fLength > 2) {
        if (fByte3 > pO.fByte3)
          return 1;
        if (fByte3 < pO.fByte3)
          return -1;
        if (fLength > 3) {
          if (fByte4 > pO.fByte4)
            return 1;
          if (fByte4 < pO.fByte4)
            return -1;
          if (fLength > 4) {
            if (fByte5 > pO.fByte5)
              return 1;
            if (fByte5 < pO.fByte5)
              return -1;

          }
        }
      }
    }
    return 0;
  }

  /**
   * Mixes all five slots with the factor 31 but leaves out the length, so (1) and (1,0) both hash
   * to 923521; equals still tells them apart by length.
   */
  @Override
  public int hashCode() {
    int hash = fByte1;
    hash = 31 * hash + fByte2;
    hash = 31 * hash + fByte3;
    hash = 31 * hash + fByte4;
    hash = 31 * hash + fByte5;

    return hash;
  }

  /**
   * Requires the exact same class, the same length and all five bytes equal, so a subclass
   * instance never equals a base instance.
   */
  @Override
  public boolean equals(Object pObj) {
    if (pObj == null)
      return false;
    if (pObj.getClass() != getClass())
      return false;
    ExtendedStructId other = (ExtendedStructId) pObj;
    return fLength == other.fLength && fByte1 == other.fByte1 && fByte2 == other.fByte2 && fByte3 == other.fByte3 && fByte4 == other.fByte4 && fByte5 == other.fByte5;
  }

  @Override
  public String toString() {
    return fString;
  }
}
