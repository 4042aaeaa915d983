package eu.velvevo.commons.stream.bytes;

import java.io.OutputStream;

/**
 * Output stream that only counts the bytes written.
 */
public class OutputStreamCounter extends OutputStream {

  protected int fLength = 0;

  @Override
  public void write(int pByte) {
    fLength++;
  }

  @Override
  public void write(byte[] pBytes, int pOffset, int pLength) {
    fLength += pLength;
  }

  /** Number of bytes written. */
  public int getLength() {
    return fLength;
  }
}
