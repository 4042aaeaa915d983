package com.velvevo.src.feature.ids;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.aspect.SrcAspectDef;

/**
 * Server able to give the node of a src id.
 */
public interface IFindNodeByIdAspect {

  public static final ISrcAspectDef<IFindNodeByIdAspect> TYPE = new SrcAspectDef<>(IFindNodeByIdAspect.class, SrcAspectDef.INSTANTIATE_CONTENT | SrcAspectDef.INSTANTIATE_NODE, 0);

  public ISrcNode findNodeById(String pSrcId) throws Exception;
}
