package eu.velvevo.orient.recordstruct.struct;

import com.orientechnologies.common.exception.OException;

public class ExtendedStructId implements Comparable<ExtendedStructId> {

  /**
   * Accepts one to four parts separated by '-'; each part goes through Byte.parseByte, so a part
   * outside -128..127 throws NumberFormatException. Example: "3-12" gives the two-byte id 3-12.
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

  protected byte   fB1;
  protected byte   fB2;
  protected byte   fB3;
  protected byte   fB4;
  protected byte   fB5;

  protected int    fLenght;
  protected String fString;

  /**
   * Each int argument is cast to byte, keeping only its low 8 bits: 200 becomes -56. The string
   * form is built once here and returned by toString.
   */
  public ExtendedStructId(int pB1) {
    fB1 = (byte) pB1;
    fLenght = 1;
    fString = Byte.toString(fB1);
  }

  public ExtendedStructId(int pB1, int pB2) {
    fB1 = (byte) pB1;
    fB2 = (byte) pB2;
    fLenght = 2;
    fString = Byte.toString(fB1) + "-" + Byte.toString(fB2);
  }

  public ExtendedStructId(int pB1, int pB2, int pB3) {
    fB1 = (byte) pB1;
    fB2 = (byte) pB2;
    fB3 = (byte) pB3;
    fLenght = 3;
    fString = Byte.toString(fB1) + "-" + Byte.toString(fB2) + "-" + Byte.toString(fB3);
  }

  public ExtendedStructId(int pB1, int pB2, int pB3, int pB4) {
    fB1 = (byte) pB1;
    fB2 = (byte) pB2;
    fB3 = (byte) pB3;
    fB4 = (byte) pB4;
    fLenght = 4;
    fString = Byte.toString(fB1) + "-" + Byte.toString(fB2) + "-" + Byte.toString(fB3) + "-" + Byte.toString(fB4);
  }

  public ExtendedStructId(int pB1, int pB2, int pB3, int pB4, int pB5) {
    fB1 = (byte) pB1;
    fB2 = (byte) pB2;
    fB3 = (byte) pB3;
    fB4 = (byte) pB4;
    fB5 = (byte) pB5;
    fLenght = 5;
    fString = Byte.toString(fB1) + "-" + Byte.toString(fB2) + "-" + Byte.toString(fB3) + "-" + Byte.toString(fB4) + "-" + Byte.toString(fB5);
  }

  public int getExtendedIdLength() {
    return fLenght;
  }

  /**
   * Offsets 0 to 4 are accepted even past the id length, where the unused byte reads as 0; any
   * other offset throws OException.
   */
  public byte getByte(int offset) {
    switch (offset) {
    case 0:
      return fB1;
    case 1:
      return fB2;
    case 2:
      return fB3;
    case 3:
      return fB4;
    case 4:
      return fB5;
    default:
      throw new OException("Offset " + offset + " not allowed.");
    }
  }

  public byte getByte1() {
    return fB1;
  }

  public byte getByte2() {
    return fB2;
  }

  public byte getByte3() {
    return fB3;
  }

  public byte getByte4() {
    return fB4;
  }

  public byte getByte5() {
    return fB5;
  }

  /**
   * Bytes compare as signed values, and only up to this id's own length; bytes beyond it are never
   * compared.
   */
  public int compareTo(ExtendedStructId pO) {
    if (fB1 > pO.fB1)
      return 1;
    if (fB1 < pO.fB1)
      return -1;
    if (fLenght > 1) {
      if (fB2 > pO.fB2)
        return 1;
      if (fB2 < pO.fB2)
        return -1;
      if (fLenght > 2) {
        if (fB3 > pO.fB3)
          return 1;
        if (fB3 < pO.fB3)
          return -1;
        if (fLenght > 3) {
          if (fB4 > pO.fB4)
            return 1;
          if (fB4 < pO.fB4)
            return -1;
          if (fLenght > 4) {
            if (fB5 > pO.fB5)
              return 1;
            if (fB5 < pO.fB5)
              return -1;

          }
        }
      }
    }
    return 0;
  }

  /**
   * Unused bytes stay 0, so ids 1 and 1-0 hash alike; equals still tells them apart by length.
   */
  @Override
  public int hashCode() {
    int hash = fB1;
    hash = 31 * hash + fB2;
    hash = 31 * hash + fB3;
    hash = 31 * hash + fB4;
    hash = 31 * hash + fB5;

    return hash;
  }

  @Override
  public boolean equals(Object pObj) {
    if (pObj == null)
      return false;
    // Exact class match, so a subclass instance is never equal to a plain ExtendedStructId.
    if (pObj.getClass() != getClass())
      return false;
    ExtendedStructId other = (ExtendedStructId) pObj;
    return fLenght == other.fLenght && fB1 == other.fB1 && fB2 == other.fB2 && fB3 == other.fB3 && fB4 == other.fB4 && fB5 == other.fB5;
  }

  @Override
  public String toString() {
    return fString;
  }
}
