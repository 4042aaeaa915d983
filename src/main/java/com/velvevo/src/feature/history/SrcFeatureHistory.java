package com.velvevo.src.feature.history;

import com.velvevo.src.ISrcNode;

import java.util.List;

/**
 * History and trash of the nodes; null when the node has no such aspect.
 */
public class SrcFeatureHistory {

  /** Field of a history node: uri of its live node (String). */
  public static final String DATAKEY_LIVEURI = "liveUri";

  public static List<ISrcNode> getHistoryNodes(ISrcNode pNode) throws Exception {
    IHistoryNodeAspect vHisto = pNode.getAspect(IHistoryNodeAspect.TYPE);
    return vHisto != null ? vHisto.getHistoryNodes() : null;
  }

  public static ISrcNode getHistoryNode(ISrcNode pNode, String pRefUri) throws Exception {
    IHistoryNodeAspect vHisto = pNode.getAspect(IHistoryNodeAspect.TYPE);
    return vHisto != null ? vHisto.getHistoryNode(pRefUri) : null;
  }

  public static List<ISrcNode> getTrashedNodes(ISrcNode pNode) throws Exception {
    ITrashedNodesAspect vTrash = pNode.getAspect(ITrashedNodesAspect.TYPE);
    return vTrash != null ? vTrash.getTrashedNodes() : null;
  }

  public static ISrcNode getTrashedNode(ISrcNode pNode, String pRefUri) throws Exception {
    ITrashedNodesAspect vTrash = pNode.getAspect(ITrashedNodesAspect.TYPE);
    return vTrash != null ? vTrash.getTrashedNode(pRefUri) : null;
  }
}
