package eu.velvevo.orient.tree.impl;

import eu.velvevo.orient.tree.provider.ITreeNodeProvider;

/**
 * In-memory node of an RSTree over a node provider. It knows its parent rake and its offset there.
 */
public abstract class RSTreeNode<K, V> {

  /** Under this fill rate after a removal, a node is merged with a sibling. */
  protected static final float MERGE_FILL_RATE = 0.25F;

  protected RSTree<K, V> fTree;
  protected RSTreeRake<K, V> fParent;
  protected int fOffset;

  protected RSTreeNode(RSTree<K, V> pTree) {
    fTree = pTree;
  }

  public abstract ITreeNodeProvider<K, V> getProvider();

  /** Slot where pKey is or would be. */
  public abstract RSTreeSlot<K, V> findSlot(Object pKey);

  public abstract RSTreeSlot<K, V> findFirstSlot();

  public abstract RSTreeSlot<K, V> findLastSlot();

  public void setParent(RSTreeRake<K, V> pParent, int pOffset) {
    fParent = pParent;
    fOffset = pOffset;
  }

  public int getSize() {
    return getProvider().getSize();
  }

  public K getKey(int pOffset) {
    return getProvider().getKey(pOffset);
  }

  /** Offset of pKey, or -(insertion point)-1 if absent. */
  @SuppressWarnings("unchecked")
  protected int search(Object pKey) {
    ITreeNodeProvider<K, V> vProvider = getProvider();
    int vLow = 0;
    int vHigh = vProvider.getSize() - 1;
    while (vLow <= vHigh) {
      int vMid = (vLow + vHigh) >>> 1;
      int vCmp = fTree.fComparator.compare(vProvider.getKey(vMid), (K) pKey);
      if (vCmp < 0) vLow = vMid + 1;
      else if (vCmp > 0) vHigh = vMid - 1;
      else return vMid;
    }
    return -(vLow + 1);
  }

  /** First slot on the right (or last slot on the left) of this sub-tree, null at the end. */
  protected RSTreeSlot<K, V> findNextSlot(boolean pRight) {
    for (RSTreeNode<K, V> vNode = this; vNode.fParent != null; vNode = vNode.fParent) {
      int vOffset = vNode.fOffset + (pRight ? 1 : -1);
      if (vOffset >= 0 && vOffset < vNode.fParent.getSize()) {
        RSTreeNode<K, V> vNext = vNode.fParent.getChild(vOffset);
        return pRight ? vNext.findFirstSlot() : vNext.findLastSlot();
      }
    }
    return null;
  }

  /** Hook: the in-memory children follow pCount entries moved from pFrom by the providers. */
  protected void adoptChildren(RSTreeNode<K, V> pFrom, int pCount, boolean pFromLeft) {
  }

  /** After a removal: an empty node is dropped, a sparse one is merged with a sibling. */
  protected void onRemoved() {
    RSTreeRake<K, V> vParent = fParent;
    if (vParent == null) return;
    ITreeNodeProvider<K, V> vProvider = getProvider();
    if (vProvider.getSize() == 0) {
      vParent.removeChild(fOffset);
    } else if (vProvider.getFillRate() < MERGE_FILL_RATE) {
      if (fOffset + 1 < vParent.getSize()) {
        RSTreeNode<K, V> vRight = vParent.getChild(fOffset + 1);
        int vCount = vRight.getSize();
        if (vProvider.adoptAllEntriesFromRight(vRight.getProvider())) {
          adoptChildren(vRight, vCount, false);
          vParent.removeChild(vRight.fOffset);
        }
      } else if (fOffset > 0) {
        RSTreeNode<K, V> vLeft = vParent.getChild(fOffset - 1);
        int vCount = vProvider.getSize();
        if (vLeft.getProvider().adoptAllEntriesFromRight(vProvider)) {
          vLeft.adoptChildren(this, vCount, false);
          vParent.removeChild(fOffset);
        }
      }
    }
  }
}
