/*
 * Declares the aspect by which a node lists its past states as nodes, or gets one of them by ref
 * uri; SrcFeatureHistory returns null for nodes without it.
 */
package com.velvevo.src.feature.history;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.aspect.SrcAspectDef;

import java.util.List;

/**
 * Node keeping the history of its past states, as nodes.
 */
public interface IHistoryNodeAspect {

  public static final ISrcAspectDef<IHistoryNodeAspect> TYPE = new SrcAspectDef<>(IHistoryNodeAspect.class, SrcAspectDef.INSTANTIATE_NODE, 1);

  public List<ISrcNode> getHistoryNodes() throws Exception;

  public ISrcNode getHistoryNode(String pRefUri) throws Exception;
}
