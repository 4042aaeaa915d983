package eu.velvevo.commons.stream.bytes;

import java.io.OutputStream;

/**
 * Blob whose content can be written.
 */
public interface IBlobWritable extends IBlob {

  /** @param pAppend true to add to the current content, false to replace it. */
  public OutputStream asOutputStream(boolean pAppend, boolean pEnsureBuffered) throws Exception;
}
