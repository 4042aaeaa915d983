package eu.velvevo.commons.log;

/**
 * Makes trace points; a point is on when it is activable and the system property "trace.&lt;key&gt;" is "true".
 */
public class TraceMgr {

  public static TracePoint register(String pKey, Object pOwner, boolean pActivable) {
    return new TracePoint(pActivable && Boolean.getBoolean("trace." + pKey));
  }
}
