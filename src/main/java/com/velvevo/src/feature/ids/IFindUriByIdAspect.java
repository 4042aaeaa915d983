package com.velvevo.src.feature.ids;

import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.aspect.SrcAspectDef;

/**
 * Server able to give the uri of a src id.
 */
public interface IFindUriByIdAspect {

  public static final ISrcAspectDef<IFindUriByIdAspect> TYPE = new SrcAspectDef<>(IFindUriByIdAspect.class);

  public String findUriById(String pSrcId) throws Exception;
}
