package com.velvevo.src.feature.drv;

import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.aspect.SrcAspectDef;

/**
 * Derived source: a content overriding a default content of another axis (see SrcFeatureDrv).
 */
public interface IDrvAspect {

  public static final ISrcAspectDef<IDrvAspect> TYPE = new SrcAspectDef<>(IDrvAspect.class, SrcAspectDef.BIJECTION, 0);
}
