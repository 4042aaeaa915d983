package eu.velvevo.orient.tree.provider;

/**
 * Stored node of a tree (slot or rake) holding sorted keys. The adopt methods move entries from a
 * sibling node of the same kind.
 */
public interface ITreeNodeProvider<K, V> {

  boolean isRake();

  int getSize();

  K getKey(int pOffset);

  /** Removes the entry at pOffset. */
  void remove(int pOffset);

  /** Size relative to the default capacity of the node. */
  float getFillRate();

  /** Moves all entries of the left node before the entries of this one, false if they don't fit. */
  boolean adoptAllEntriesFromLeft(ITreeNodeProvider<K, V> pLeftNodeToKill);

  /** Moves all entries of the right node after the entries of this one, false if they don't fit. */
  boolean adoptAllEntriesFromRight(ITreeNodeProvider<K, V> pRightNodeToKill);

  /** Moves the last entries of the left node up to pTargetFillRate; returns the count moved. */
  int adoptEntriesFromLeft(ITreeNodeProvider<K, V> pLeftNode, float pTargetFillRate);

  /** Moves the first entries of the right node up to pTargetFillRate; returns the count moved. */
  int adoptEntriesFromRight(ITreeNodeProvider<K, V> pRightNode, float pTargetFillRate);

  /** Removes the node from the storage. */
  void deleteNode();
}
