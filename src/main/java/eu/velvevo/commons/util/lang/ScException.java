package eu.velvevo.commons.util.lang;

/**
 * Unchecked exception raised by the application code itself.
 */
public class ScException extends RuntimeException {

  public ScException(String pMessage) {
    super(pMessage);
  }
}
