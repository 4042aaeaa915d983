package eu.velvevo.commons.stream.bytes;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Bytes read once, as an input stream or written into an output stream.
 */
public interface IByteStream {

  public InputStream getInputStream(boolean pEnsureBuffered) throws Exception;

  /** Writes all the bytes into pOut. */
  public void writeIn(OutputStream pOut) throws Exception;

  /** Releases the bytes. */
  public void closeStream() throws Exception;
}
