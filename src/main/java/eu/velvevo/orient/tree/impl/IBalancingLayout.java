package eu.velvevo.orient.tree.impl;

/**
 * Strategy of an RSTree for making room in full nodes and for freeing memory.
 */
public interface IBalancingLayout {

  /**
   * Makes room around a slot that refused an entry, then puts the entry.
   *
   * @param pOffset offset of the key in pSlot, or -(insertion point)-1
   */
  public <K, V> void addSpaceAndPut(RSTreeSlot<K, V> pSlot, int pOffset, K pKey, V pValue);

  /** Drops loaded nodes under pRoot, about pRatio of them. */
  public void freeMemory(RSTreeNode<?, ?> pRoot, float pRatio);
}
