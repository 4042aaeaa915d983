package eu.velvevo.orient.tree.provider;

/**
 * Inner node: the key at an offset is the lowest key of the child node at the same offset.
 */
public interface ITreeRakeProvider<K, V> extends ITreeNodeProvider<K, V> {

  ITreeNodeProvider<K, V> loadNode(int pOffset);

  /** Inserts a new child rake with a null key; null if this rake is full. */
  ITreeRakeProvider<K, V> insertNewRake(int pOffset);

  /** Inserts a new child slot with a null key; null if this rake is full. */
  ITreeSlotProvider<K, V> insertNewSlot(int pOffset);

  boolean updateKey(int pOffset, K pKey);
}
