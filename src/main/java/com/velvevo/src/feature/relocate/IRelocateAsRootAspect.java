package com.velvevo.src.feature.relocate;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.aspect.SrcAspectDef;

/**
 * Node that can give a copy of itself placed as the root of its own tree (uri "").
 */
public interface IRelocateAsRootAspect {

  public static final ISrcAspectDef<IRelocateAsRootAspect> TYPE = new SrcAspectDef<>(IRelocateAsRootAspect.class, SrcAspectDef.INSTANTIATE_NODE, 0);

  public ISrcNode relocateAsRoot() throws Exception;
}
