package com.velvevo.src.feature.ids;

import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.aspect.SrcAspectDef;

/**
 * Source with a stable id (a src id, see SrcFeatureIds).
 */
public interface IIdAspect {

  public static final ISrcAspectDef<IIdAspect> TYPE = new SrcAspectDef<>(IIdAspect.class);

  /** @return the src id, null if the source has none and pCreateIfNone is false. */
  public String getSrcId(boolean pCreateIfNone) throws Exception;
}
