package eu.velvevo.orient.tree.impl;

import eu.velvevo.orient.tree.provider.ITreeNodeProvider;

/**
 * Default layout: a full node first gives entries to a sibling, else it is split in two halves.
 */
public class BalancedLayout implements IBalancingLayout {

  /** Fill rate up to which a sibling takes entries from a full node. */
  protected float fSiblingFillRate = 0.75F;

  @Override
  public <K, V> void addSpaceAndPut(RSTreeSlot<K, V> pSlot, int pOffset, K pKey, V pValue) {
    makeRoom(pSlot);
    RSTreeSlot<K, V> vSlot = pSlot.fTree.findSlot(pKey);
    int vOffset = vSlot.indexOf(pKey);
    if (vOffset >= 0) {
      vSlot.replace(vOffset, pKey, pValue);
    } else {
      vSlot.insert(-vOffset - 1, pKey, pValue);
    }
  }

  @Override
  public void freeMemory(RSTreeNode<?, ?> pRoot, float pRatio) {
    // Nodes not saved yet live only in memory.
    if (pRoot.fTree.getProvider().isTreeDirty()) return;
    if (pRoot instanceof RSTreeRake) ((RSTreeRake<?, ?>) pRoot).freeChildren(pRatio);
  }

  protected <K, V> void makeRoom(RSTreeNode<K, V> pNode) {
    RSTreeRake<K, V> vParent = pNode.fParent;
    if (vParent == null) {
      pNode.fTree.createRakeAsRoot(pNode);
    } else {
      int vOffset = pNode.fOffset;
      if (vOffset > 0 && move(vParent.getChild(vOffset - 1), pNode, false, fSiblingFillRate) > 0) return;
      if (vOffset + 1 < vParent.getSize() && move(vParent.getChild(vOffset + 1), pNode, true, fSiblingFillRate) > 0) return;
    }
    RSTreeNode<K, V> vNew;
    while ((vNew = pNode.fParent.insertChild(pNode.fOffset + 1, pNode.getProvider().isRake())) == null) {
      makeRoom(pNode.fParent);
    }
    move(vNew, pNode, true, 0.5F);
  }

  /** Moves entries of pFrom to its sibling pTo and updates the first key of the right one. */
  protected <K, V> int move(RSTreeNode<K, V> pTo, RSTreeNode<K, V> pFrom, boolean pFromLeft, float pFillRate) {
    ITreeNodeProvider<K, V> vTo = pTo.getProvider();
    int vCount = pFromLeft ? vTo.adoptEntriesFromLeft(pFrom.getProvider(), pFillRate) : vTo.adoptEntriesFromRight(pFrom.getProvider(), pFillRate);
    if (vCount > 0) {
      pTo.adoptChildren(pFrom, vCount, pFromLeft);
      RSTreeNode<K, V> vRight = pFromLeft ? pTo : pFrom;
      vRight.fParent.updateChildKey(vRight.fOffset, vRight.getKey(0));
    }
    return vCount;
  }
}
