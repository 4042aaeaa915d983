package eu.velvevo.orient.tree.impl;

import eu.velvevo.orient.tree.provider.ITreeSlotProvider;

/**
 * Leaf of an RSTree: the sorted key/value entries of a slot provider.
 */
public class RSTreeSlot<K, V> extends RSTreeNode<K, V> {

  protected ITreeSlotProvider<K, V> fProvider;

  public RSTreeSlot(RSTree<K, V> pTree, ITreeSlotProvider<K, V> pProvider) {
    super(pTree);
    fProvider = pProvider;
  }

  @Override
  public ITreeSlotProvider<K, V> getProvider() {
    return fProvider;
  }

  @Override
  public RSTreeSlot<K, V> findSlot(Object pKey) {
    return this;
  }

  @Override
  public RSTreeSlot<K, V> findFirstSlot() {
    return this;
  }

  @Override
  public RSTreeSlot<K, V> findLastSlot() {
    return this;
  }

  public V get(Object pKey) {
    int vOffset = indexOf(pKey);
    return vOffset >= 0 ? fProvider.getValue(vOffset) : null;
  }

  /** Offset of pKey, or -(insertion point)-1 if absent. */
  public int indexOf(Object pKey) {
    return search(pKey);
  }

  public boolean replace(int pOffset, K pKey, V pValue) {
    return fProvider.replace(pOffset, pKey, pValue);
  }

  /** @return false if the slot is full. A new first key is passed up to the parents. */
  public boolean insert(int pOffset, K pKey, V pValue) {
    if (!fProvider.insert(pOffset, pKey, pValue)) return false;
    fTree.fModCount++;
    if (pOffset == 0 && fParent != null) fParent.updateChildKey(fOffset, pKey);
    return true;
  }

  public void removeEntry(int pOffset) {
    fProvider.remove(pOffset);
    fTree.fModCount++;
    onRemoved();
  }

  public RSTreeSlot<K, V> findRightSlot() {
    return findNextSlot(true);
  }

  public RSTreeSlot<K, V> findLeftSlot() {
    return findNextSlot(false);
  }
}
