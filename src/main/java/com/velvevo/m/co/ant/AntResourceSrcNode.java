package com.velvevo.m.co.ant;

import com.velvevo.src.ISrcNode;

import org.apache.tools.ant.types.Resource;

/**
 * Ant resource over a source node, named by the node's uri; MigrateXslTask transforms the node.
 */
public class AntResourceSrcNode extends Resource {

  protected ISrcNode fSrcNode;

  public AntResourceSrcNode(ISrcNode pSrcNode) {
    super(pSrcNode.getSrcUri());
    fSrcNode = pSrcNode;
  }

  public ISrcNode getSrcNode() {
    return fSrcNode;
  }
}
