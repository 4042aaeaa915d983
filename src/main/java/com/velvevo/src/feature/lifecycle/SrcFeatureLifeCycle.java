package com.velvevo.src.feature.lifecycle;

import com.velvevo.src.ISrcContent;

/**
 * Life cycle of the sources.
 */
public class SrcFeatureLifeCycle {

  /** Fields: state (String), date (long) and account (String) of the life cycle. */
  public static final String DATAKEY_LCSTATE = "lcState";
  public static final String DATAKEY_LCDT = "lcDt";
  public static final String DATAKEY_LCBY = "lcBy";

  /** Null if the source has no life cycle. */
  public static String getLcState(ISrcContent pSrc) throws Exception {
    ILifeCycleAspect vLc = pSrc.getAspect(ILifeCycleAspect.TYPE);
    return vLc != null ? vLc.getLcState() : null;
  }
}
