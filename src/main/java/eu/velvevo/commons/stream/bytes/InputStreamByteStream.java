/*
 * Wraps one input stream as a single-use byte source: getInputStream returns that same stream,
 * buffered on request, and writeIn copies it out and then closes it.
 */
package eu.velvevo.commons.stream.bytes;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Byte stream read from an input stream.
 */
public class InputStreamByteStream implements IByteStream {

  protected InputStream fIn;

  public InputStreamByteStream(InputStream pIn) {
    fIn = pIn;
  }

  @Override
  public InputStream getInputStream(boolean pEnsureBuffered) throws Exception {
    return pEnsureBuffered && !(fIn instanceof BufferedInputStream) ? new BufferedInputStream(fIn) : fIn;
  }

  @Override
  public void writeIn(OutputStream pOut) throws Exception {
    // The stream is closed even when the copy fails, so it cannot be read again afterwards.
    try {
      fIn.transferTo(pOut);
    } finally {
      fIn.close();
    }
  }

  @Override
  public void closeStream() throws Exception {
    fIn.close();
  }
}
