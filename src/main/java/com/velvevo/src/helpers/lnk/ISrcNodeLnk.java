package com.velvevo.src.helpers.lnk;

import com.velvevo.src.ISrcNode;

public interface ISrcNodeLnk extends ISrcNode {

  /**
   * Shared node returned in place of null when a path does not resolve.
   */
  public static final ISrcNodeLnk NULL = new SrcNodeLnkNull();

  /**
   * Resolves pPath starting at character pOffset, relative to this node.
   */
  public ISrcNodeLnk findNodeLnk(String pPath, int pOffset) throws Exception;

  public ISrcNodeLnk getNodeLnkParent();

  public ISrcNodeLnk setNodeLnkParent(ISrcNodeLnk pParent) throws Exception;

  /** Permet de surcharger le nom du noeud.
   * Cela change également son uri qui se replace dans le tronc commun par rapport à son parent.
   * @param pName nom du noeud
   * @return this
   */
  public ISrcNodeLnk overideContentName(String pName);
}
