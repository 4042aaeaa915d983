package eu.velvevo.commons.stream.bytes;

import java.io.InputStream;

/**
 * Binary content that can be read several times.
 */
public interface IBlob {

  /** MIME type, null if unknown. */
  public String getContentType();

  public InputStream getInputStream(boolean pEnsureBuffered) throws Exception;

  public long getLength() throws Exception;
}
