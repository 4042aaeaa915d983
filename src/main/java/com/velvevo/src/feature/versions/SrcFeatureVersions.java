package com.velvevo.src.feature.versions;

import com.velvevo.src.ISrcNode;

import java.util.List;

/**
 * Versions of the nodes.
 */
public class SrcFeatureVersions {

  /** Null if the node is not versionable. */
  public static List<ISrcNode> getNetVersionNodes(ISrcNode pNode) throws Exception {
    IVersionableNodeAspect vVersions = pNode.getAspect(IVersionableNodeAspect.TYPE);
    return vVersions != null ? vVersions.getNetVersionNodes() : null;
  }

  /** Does nothing if the node is not versionable. */
  public static void createNetVersion(ISrcNode pNode, Object[] pOptions) throws Exception {
    IVersionableNodeAspect vVersions = pNode.getAspect(IVersionableNodeAspect.TYPE);
    if (vVersions != null)
      vVersions.createNetVersion(pOptions);
  }
}
