package com.velvevo.src.helpers.walkers;

import com.velvevo.src.ISrcNode;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;

/**
 * Walks the descendants of a node in depth-first pre-order (the start node itself is not given).
 */
public class SrcIteratorNode {

  /** Children still to walk, one iterator per level. */
  protected Deque<Iterator<ISrcNode>> fStack = new ArrayDeque<>();
  /** Node last given (the start node at first). */
  protected ISrcNode fCurrent;

  public SrcIteratorNode(ISrcNode pStart) {
    fCurrent = pStart;
  }

  /** Next node, going down into the children of the current one first; null at the end. */
  public ISrcNode nextNode() throws Exception {
    if (fCurrent != null) {
      List<ISrcNode> vChildren = fCurrent.listChildrenNodes(null);
      if (vChildren != null && !vChildren.isEmpty())
        fStack.push(vChildren.iterator());
    }
    return nextSiblingOrUncle();
  }

  /** Next node, skipping the descendants of the current one; null at the end. */
  public ISrcNode nextSiblingOrUncle() throws Exception {
    while (!fStack.isEmpty()) {
      Iterator<ISrcNode> vIt = fStack.peek();
      if (vIt.hasNext())
        return fCurrent = vIt.next();
      fStack.pop();
    }
    return fCurrent = null;
  }
}
