package com.velvevo.src.feature.rights;

import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.aspect.SrcAspectDef;

/**
 * Rights granted on a source, as a mask of the SrcFeatureRights bits.
 */
public interface IAccessRightsAspect {

  public static final ISrcAspectDef<IAccessRightsAspect> TYPE = new SrcAspectDef<>(IAccessRightsAspect.class);

  public int getRights() throws Exception;
}
