package eu.velvevo.orient.tree.impl;

import eu.velvevo.orient.tree.provider.ITreeNodeProvider;
import eu.velvevo.orient.tree.provider.ITreeRakeProvider;
import eu.velvevo.orient.tree.provider.ITreeSlotProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Inner node of an RSTree. Children are loaded lazily and kept, one per entry of the provider.
 */
public class RSTreeRake<K, V> extends RSTreeNode<K, V> {

  protected ITreeRakeProvider<K, V> fProvider;
  protected ArrayList<RSTreeNode<K, V>> fChildren;

  public RSTreeRake(RSTree<K, V> pTree, ITreeRakeProvider<K, V> pProvider) {
    super(pTree);
    fProvider = pProvider;
    fChildren = new ArrayList<>(Collections.nCopies(pProvider.getSize(), (RSTreeNode<K, V>) null));
  }

  public RSTreeRake(RSTree<K, V> pTree, ITreeRakeProvider<K, V> pProvider, RSTreeNode<K, V> pChild) {
    this(pTree, pProvider);
    fChildren.set(0, pChild);
  }

  @Override
  public ITreeRakeProvider<K, V> getProvider() {
    return fProvider;
  }

  @Override
  public RSTreeSlot<K, V> findSlot(Object pKey) {
    int vOffset = search(pKey);
    // Child whose first key is the greatest one not above pKey, else the first child.
    if (vOffset < 0) vOffset = Math.max(-vOffset - 2, 0);
    return getChild(vOffset).findSlot(pKey);
  }

  @Override
  public RSTreeSlot<K, V> findFirstSlot() {
    return getChild(0).findFirstSlot();
  }

  @Override
  public RSTreeSlot<K, V> findLastSlot() {
    return getChild(fChildren.size() - 1).findLastSlot();
  }

  public synchronized RSTreeNode<K, V> getChild(int pOffset) {
    RSTreeNode<K, V> vNode = fChildren.get(pOffset);
    if (vNode == null) {
      vNode = newNode(fProvider.loadNode(pOffset));
      vNode.setParent(this, pOffset);
      fChildren.set(pOffset, vNode);
    }
    return vNode;
  }

  /** Inserts a new empty child (rake or slot) with a null key; null if this rake is full. */
  protected RSTreeNode<K, V> insertChild(int pOffset, boolean pRake) {
    ITreeNodeProvider<K, V> vProvider = pRake ? fProvider.insertNewRake(pOffset) : fProvider.insertNewSlot(pOffset);
    if (vProvider == null) return null;
    RSTreeNode<K, V> vNode = newNode(vProvider);
    fChildren.add(pOffset, vNode);
    renumber(pOffset);
    return vNode;
  }

  /** Deletes the child at pOffset, then checks this rake. */
  protected void removeChild(int pOffset) {
    getChild(pOffset).getProvider().deleteNode();
    fProvider.remove(pOffset);
    fChildren.remove(pOffset);
    renumber(pOffset);
    onRemoved();
  }

  /** Sets the first key of a child; a new first key of this rake goes up to the parents. */
  protected void updateChildKey(int pOffset, K pKey) {
    fProvider.updateKey(pOffset, pKey);
    if (pOffset == 0 && fParent != null) fParent.updateChildKey(fOffset, pKey);
  }

  @Override
  protected void onRemoved() {
    if (fParent == null && fChildren.size() == 1) {
      // A root with a single child gives its place to this child.
      RSTreeNode<K, V> vChild = getChild(0);
      vChild.setParent(null, 0);
      fTree.setRoot(vChild);
      fProvider.deleteNode();
    } else {
      super.onRemoved();
    }
  }

  @Override
  protected void adoptChildren(RSTreeNode<K, V> pFrom, int pCount, boolean pFromLeft) {
    ArrayList<RSTreeNode<K, V>> vFrom = ((RSTreeRake<K, V>) pFrom).fChildren;
    List<RSTreeNode<K, V>> vMoved = pFromLeft ? vFrom.subList(vFrom.size() - pCount, vFrom.size()) : vFrom.subList(0, pCount);
    fChildren.addAll(pFromLeft ? 0 : fChildren.size(), vMoved);
    vMoved.clear();
    ((RSTreeRake<K, V>) pFrom).renumber(0);
    renumber(0);
  }

  /** Drops the loaded children in the first pRatio part of each rake; they are loaded again on use. */
  protected synchronized void freeChildren(float pRatio) {
    int vCount = (int) (fChildren.size() * pRatio);
    for (int i = 0; i < fChildren.size(); i++) {
      RSTreeNode<K, V> vNode = fChildren.get(i);
      if (vNode instanceof RSTreeRake) ((RSTreeRake<K, V>) vNode).freeChildren(pRatio);
      if (i < vCount) fChildren.set(i, null);
    }
  }

  protected void renumber(int pFrom) {
    for (int i = pFrom; i < fChildren.size(); i++) {
      RSTreeNode<K, V> vNode = fChildren.get(i);
      if (vNode != null) vNode.setParent(this, i);
    }
  }

  protected RSTreeNode<K, V> newNode(ITreeNodeProvider<K, V> pProvider) {
    return pProvider.isRake() ? new RSTreeRake<K, V>(fTree, (ITreeRakeProvider<K, V>) pProvider) : new RSTreeSlot<K, V>(fTree, (ITreeSlotProvider<K, V>) pProvider);
  }
}
