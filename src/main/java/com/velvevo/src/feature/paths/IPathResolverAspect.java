package com.velvevo.src.feature.paths;

import com.velvevo.src.ISrcContent;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.aspect.SrcAspectDef;

/**
 * Node resolving URL-like paths ('/' absolute, '.', '..', src ids) from itself.
 */
public interface IPathResolverAspect {

  public static final ISrcAspectDef<IPathResolverAspect> TYPE = new SrcAspectDef<>(IPathResolverAspect.class, SrcAspectDef.INSTANTIATE_CONTENT | SrcAspectDef.INSTANTIATE_NODE, 0);

  /** @param pFromFile true to resolve a relative path from the parent, as a link inside a file. */
  public ISrcNode findNodeByPath(String pPath, boolean pFromFile) throws Exception;

  public ISrcContent findContentByPath(String pPath, boolean pFromFile) throws Exception;
}
