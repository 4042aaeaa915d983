package eu.velvevo.commons.util.lang;

/**
 * Unchecked carrier that lets a checked exception pass through code that cannot declare it.
 */
public class TunneledException extends RuntimeException {

  public TunneledException(Throwable pCause) {
    super(pCause);
  }

  /** Returns an unchecked exception as is, wraps any other throwable. */
  public static RuntimeException wrap(Throwable pE) {
    return pE instanceof RuntimeException ? (RuntimeException) pE : new TunneledException(pE);
  }
}
