package eu.velvevo.orient.tree.provider;

/**
 * Leaf node holding the key/value pairs.
 */
public interface ITreeSlotProvider<K, V> extends ITreeNodeProvider<K, V> {

  V getValue(int pOffset);

  /** @return false if the slot is full. */
  boolean insert(int pOffset, K pKey, V pValue);

  /** Replaces the value of the entry at pOffset; false if it can't be done. */
  boolean replace(int pOffset, K pKey, V pValue);
}
