package com.velvevo.src.feature.ids;

import com.velvevo.src.ISrcContent;
import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.aspect.SrcAspectDef;

/**
 * Server able to give the content of a src id.
 */
public interface IFindContentByIdAspect {

  public static final ISrcAspectDef<IFindContentByIdAspect> TYPE = new SrcAspectDef<>(IFindContentByIdAspect.class, SrcAspectDef.INSTANTIATE_CONTENT, 0);

  public ISrcContent findContentById(String pSrcId) throws Exception;
}
