package eu.velvevo.commons.log;

/**
 * Switch that tells whether the optional traces of a component are wanted.
 */
public class TracePoint {

  protected final boolean fEnabled;

  public TracePoint(boolean pEnabled) {
    fEnabled = pEnabled;
  }

  public boolean isEnabled() {
    return fEnabled;
  }
}
