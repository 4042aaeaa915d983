/*
 * Mutable ITreeStorageConfig filled through chained setters, each of which stores one field and
 * returns this cast to the caller's type. By default size is stored, the tree is not thread safe
 * and rakes and slots hold 64 each, while key and value structs, cluster names, comparator and
 * balancing layout stay null until set. Average capacity is always reported as not stored, and no
 * setter changes that.
 */
package eu.velvevo.orient.recordstruct.lib.tree;

import eu.velvevo.orient.recordstruct.IStructList;
import eu.velvevo.orient.tree.impl.IBalancingLayout;

import java.util.Comparator;

public class TreeStorageConfig implements ITreeStorageConfig {

  protected boolean fSizeStored = true;
  protected boolean fTreeThreadSafe = false;
  /**
   * Capacities are not checked, so zero or negative values are kept as given.
   */
  protected int  fRakeCapacity = 64;
  protected int  fSlotCapacity = 64;
  protected IStructList<?>  fKeysStruct;
  protected IStructList<?>  fValuesStruct;
  protected String fClusterRakes;
  protected String fClusterSlots;
  protected Comparator<?>  fKeyComparator;
  protected IBalancingLayout fBalancingLayout;

  @Override
  public boolean isSizeStored() {
    return fSizeStored;
  }

  @Override
  public boolean isAverageCapacityStored() {
    return false;
  }

  @Override
  public boolean isTreeThreadSafe() {
    return fTreeThreadSafe;
  }

  @Override
  public int getRakeCapacity() {
    return fRakeCapacity;
  }

  @Override
  public int getSlotCapacity() {
    return fSlotCapacity;
  }

  @Override
  public IStructList<?> getKeysStruct() {
    return fKeysStruct;
  }

  @Override
  public IStructList<?> getValuesStruct() {
    return fValuesStruct;
  }

  @Override
  public String getClusterRakes() {
    return fClusterRakes;
  }

  @Override
  public String getClusterSlots() {
    return fClusterSlots;
  }

  /**
   * Comparator<?> narrows the raw Comparator return type declared by the interface.
   */
  @Override
  public Comparator<?> getKeyComparator() {
    return fKeyComparator;
  }

  @Override
  public IBalancingLayout getBalancingLayout() {
    return fBalancingLayout;
  }

  /**
   * RET is inferred from the assignment target, so chaining keeps a subclass type; a target type
   * that this object is not fails with ClassCastException at the call site.
   */
  public <RET extends TreeStorageConfig> RET setSizeStored(boolean pSizeStored) {
    fSizeStored = pSizeStored;
    return (RET)this;
  }

  public <RET extends TreeStorageConfig> RET setTreeThreadSafe(boolean pTreeThreadSafe) {
    fTreeThreadSafe = pTreeThreadSafe;
    return (RET)this;
  }

  public <RET extends TreeStorageConfig> RET setRakeCapacity(int pRakeCapacity) {
    fRakeCapacity = pRakeCapacity;
    return (RET)this;
  }

  public <RET extends TreeStorageConfig> RET setSlotCapacity(int pSlotCapacity) {
    fSlotCapacity = pSlotCapacity;
    return (RET)this;
  }

  /**
   * The reference is stored as given and null is accepted, leaving the keys struct unset.
   */
  public <RET extends TreeStorageConfig> RET setKeysStruct(IStructList<?> pKeysStruct) {
    fKeysStruct = pKeysStruct;
    return (RET)this;
  }

  public <RET extends TreeStorageConfig> RET setValuesStruct(IStructList<?> pValuesStruct) {
    fValuesStruct = pValuesStruct;
    return (RET)this;
  }

  public <RET extends TreeStorageConfig> RET setClusterRakes(String pClusterRakes) {
    fClusterRakes = pClusterRakes;
    return (RET)this;
  }

  public <RET extends TreeStorageConfig> RET setClusterSlots(String pClusterSlots) {
    fClusterSlots = pClusterSlots;
    return (RET)this;
  }

  /**
   * Nothing here ties the comparator's type to the key type of the keys struct.
   */
  public <RET extends TreeStorageConfig> RET setKeyComparator(Comparator<?> pKeyComparator) {
    fKeyComparator = pKeyComparator;
    return (RET)this;
  }

  public <RET extends TreeStorageConfig> RET setBalancingLayout(IBalancingLayout pBalancingLayout) {
    fBalancingLayout = pBalancingLayout;
    return (RET)this;
  }

}
