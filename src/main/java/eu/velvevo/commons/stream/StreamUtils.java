package eu.velvevo.commons.stream;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * Stream helpers.
 */
public class StreamUtils {

  /** An input stream without bytes (closing it changes nothing, so it can be shared). */
  public static final InputStream EMPTY_INPUTSTREAM = new ByteArrayInputStream(new byte[0]);
}
