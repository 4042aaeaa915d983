/*
 * Leaf node of a tree that keeps its keys and values in two parallel lists, where index i of one
 * matches index i of the other. The tree works on it by offset: insert, replace and remove change
 * both lists together. The merge and rebalance methods move whole runs of entries between
 * neighbouring leaves while keeping the two lists aligned. Capacity and fill rate come from the
 * tree's default slot capacity. Persistence and visiting pass through to both lists, and the
 * stored form is the keys list followed by the values list.
 */
package eu.velvevo.orient.recordstruct.lib.tree;

import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.IStruct;
import eu.velvevo.orient.recordstruct.IValueList;
import eu.velvevo.orient.recordstruct.IValueOwner;
import eu.velvevo.orient.recordstruct.IValueVisitor;
import eu.velvevo.orient.recordstruct.impl.IStructWriter;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.types.TypesBase;
import eu.velvevo.orient.tree.provider.ITreeNodeProvider;
import eu.velvevo.orient.tree.provider.ITreeSlotProvider;

import java.util.List;

/**
 * Leaf of a ValueTree: fValues.get(i) is the value of the key fKeys.get(i).
 */
public class ValueTreeSlotKV<K, V> extends ValueTreeNode<ValueTreeSlotKV<K, V>, K, V> implements ITreeSlotProvider<K, V> {

  /**
   * Always the same length as fKeys, because every change to one list is repeated on the other.
   */
  protected IValueList<V> fValues;

  public ValueTreeSlotKV(ValueTree<K, V> pTree, IValueOwner pOwner) {
    super(pTree, pOwner);
    // Both lists are sized to the tree's default slot capacity and built by the storage config's
    // structs, with this leaf as owner.
    int vCapacity = pTree.getDefaultSlotCapacity();
    fKeys = pTree.getTreeStorageConfig().getKeysStruct().newValue(vCapacity, this);
    fValues = pTree.getTreeStorageConfig().getValuesStruct().newValue(vCapacity, this);
  }

  public ValueTreeSlotKV(StructReader pReader, IValueOwner pOwner) {
    super(pOwner, false);
    // With this leaf pushed as owner, both lists read here belong to it. Keys are read before
    // values, matching writeValue.
    pReader.pushOwner(this);
    fKeys = (IValueList<K>) pReader.getAsValue();
    fValues = (IValueList<V>) pReader.getAsValue();
    pReader.popOwner();
  }

  @Override
  public IStruct getStruct() {
    return TypesBase.TREE_SLOT_KV;
  }

  @Override
  public boolean isRake() {
    return false;
  }

  @Override
  public V getValue(int pOffset) {
    // When the tree allows concurrent reads but the values list doesn't handle them itself, the
    // read locks on the list.
    if (fTree.fConcurrReadAccesAware && !fValues.isConcurrentReadAccessAware()) {
      synchronized (fValues) {
        return fValues.get(pOffset);
      }
    }
    return fValues.get(pOffset);
  }

  @Override
  public boolean insert(int pOffset, K pKey, V pValue) {
    // A full leaf refuses the entry and changes nothing; for example, with capacity 8 and 8 keys
    // this returns false.
    if (fKeys.size() >= fTree.getDefaultSlotCapacity()) return false;
    fKeys.add(pOffset, pKey);
    fValues.add(pOffset, pValue);
    return true;
  }

  @Override
  public boolean replace(int pOffset, K pKey, V pValue) {
    // The stored key is kept, as it compares equal to pKey.
    fValues.set(pOffset, pValue);
    return true;
  }

  @Override
  public void remove(int pOffset) {
    fKeys.remove(pOffset);
    fValues.remove(pOffset);
  }

  @Override
  public float getFillRate() {
    // For example, 6 keys with capacity 8 gives 0.75.
    return (float) fKeys.size() / fTree.getDefaultSlotCapacity();
  }

  @Override
  public boolean adoptAllEntriesFromLeft(ITreeNodeProvider<K, V> pLeftNodeToKill) {
    ValueTreeSlotKV<K, V> vOther = (ValueTreeSlotKV<K, V>) pLeftNodeToKill;
    // The combined size must stay strictly below capacity, so with capacity 8, merging 3 and 5
    // entries is refused.
    if (fKeys.size() + vOther.getSize() >= fTree.getDefaultSlotCapacity()) return false;
    // The left neighbour's entries go in front to keep key order; this method does not empty the
    // neighbour's lists.
    fKeys.addAll(0, vOther.fKeys);
    fValues.addAll(0, vOther.fValues);
    return true;
  }

  @Override
  public boolean adoptAllEntriesFromRight(ITreeNodeProvider<K, V> pRightNodeToKill) {
    ValueTreeSlotKV<K, V> vOther = (ValueTreeSlotKV<K, V>) pRightNodeToKill;
    if (fKeys.size() + vOther.getSize() >= fTree.getDefaultSlotCapacity()) return false;
    // The right neighbour's entries are appended after this leaf's own entries.
    fKeys.addAll(vOther.fKeys);
    fValues.addAll(vOther.fValues);
    return true;
  }

  @Override
  public int adoptEntriesFromLeft(ITreeNodeProvider<K, V> pLeftNode, float pTargetFillRate) {
    ValueTreeSlotKV<K, V> vOther = (ValueTreeSlotKV<K, V>) pLeftNode;
    int vOtherSize = vOther.getSize();
    // At least one entry stays in the left slot.
    int vCount = Math.min((int) (fTree.getDefaultSlotCapacity() * pTargetFillRate) - fKeys.size(), vOtherSize - 1);
    // At zero or below nothing moves, and that count is returned as it is, even when negative.
    if (vCount > 0) {
      // These are views of the neighbour's tail, so clearing them after the copy removes the moved
      // entries from the neighbour.
      List<K> vKeys = vOther.fKeys.subList(vOtherSize - vCount, vOtherSize);
      List<V> vValues = vOther.fValues.subList(vOtherSize - vCount, vOtherSize);
      fKeys.addAll(0, vKeys);
      fValues.addAll(0, vValues);
      vKeys.clear();
      vValues.clear();
    }
    return vCount;
  }

  @Override
  public int adoptEntriesFromRight(ITreeNodeProvider<K, V> pRightNode, float pTargetFillRate) {
    ValueTreeSlotKV<K, V> vOther = (ValueTreeSlotKV<K, V>) pRightNode;
    // At least one entry stays in the right slot.
    int vCount = Math.min((int) (fTree.getDefaultSlotCapacity() * pTargetFillRate) - fKeys.size(), vOther.getSize() - 1);
    if (vCount > 0) {
      // The head views are appended here to keep key order, then cleared, which removes them from
      // the neighbour.
      List<K> vKeys = vOther.fKeys.subList(0, vCount);
      List<V> vValues = vOther.fValues.subList(0, vCount);
      fKeys.addAll(vKeys);
      fValues.addAll(vValues);
      vKeys.clear();
      vValues.clear();
    }
    return vCount;
  }

  @Override
  public void deleteNode() {
    super.deleteNode();
    // The parent's delete runs first, and the values list is then emptied as well.
    fValues.clear();
  }

  @Override
  public void onPersist(PersistStep pStep, IRecordStruct<?> pRecord, boolean pRemovedValue) {
    fKeys.onPersist(pStep, pRecord, pRemovedValue);
    fValues.onPersist(pStep, pRecord, pRemovedValue);
    // The leaf becomes clean only after a save; other steps leave its dirty flag unchanged.
    if (pStep.isAfterSave()) unsetDirty();
  }

  @Override
  public IValueVisitor.Result accept(IValueVisitor pVisitor) {
    IValueVisitor.Result vResult = pVisitor.visitValue(this);
    // The lists are visited only when the visitor goes on past this value. A stop from the keys
    // list skips the values list and returns at once.
    if (vResult == IValueVisitor.Result.gotoNext) {
      if (fKeys.accept(pVisitor) == IValueVisitor.Result.stopVisiting) return IValueVisitor.Result.stopVisiting;
      if (fValues.accept(pVisitor) == IValueVisitor.Result.stopVisiting) return IValueVisitor.Result.stopVisiting;
    }
    return vResult.returnResult();
  }

  @Override
  public void writeValue(IStructWriter pWriter) {
    // Keys are written before values, the order the stream constructor reads them.
    pWriter.startValue(getStruct(), IStruct.DYNAMICLENGTH_MAX_FOR_3_BYTES);
    pWriter.addAsValueOrNull(fKeys);
    pWriter.addAsValueOrNull(fValues);
    pWriter.endValue(getStruct());
  }
}
