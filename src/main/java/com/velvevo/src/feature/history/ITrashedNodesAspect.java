/*
 * Declares the aspect by which a node lists its removed descendants as nodes, or gets one of them
 * by ref uri; SrcFeatureHistory returns null for nodes without it.
 */
package com.velvevo.src.feature.history;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.aspect.SrcAspectDef;

import java.util.List;

/**
 * Node keeping its removed descendants in a trash, as nodes.
 */
public interface ITrashedNodesAspect {

  public static final ISrcAspectDef<ITrashedNodesAspect> TYPE = new SrcAspectDef<>(ITrashedNodesAspect.class, SrcAspectDef.INSTANTIATE_NODE, 1 | 2);

  public List<ISrcNode> getTrashedNodes() throws Exception;

  public ISrcNode getTrashedNode(String pRefUri) throws Exception;
}
