/*
 * Both toValue and readValue hand the configured value class to Struct.newValue, so the built
 * value initialises itself either from a pojo or from the stored bytes. The fluent setters
 * configure the link after construction, and isBidirectional depends only on whether setBidirLink
 * was given a reverse-links struct. LinkUtils reads this struct when a linked record is deleted
 * (onLinkedDeletion) or replaced (getSwitchLinkManager).
 */
package eu.velvevo.orient.recordstruct.link;

import eu.velvevo.orient.recordstruct.IStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueOwner;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.struct.ExtendedStructId;
import eu.velvevo.orient.recordstruct.struct.Struct;
import eu.velvevo.orient.recordstruct.struct.StructAbstract;

/**
 * Struct of link values: builds the value class (an IValueInitable) and holds the link settings.
 */
public class StructLink<V extends IValue> extends StructAbstract<V> implements IStructLink<V> {

  protected Class<?> fValueClass;
  protected boolean fLinkedIsSlave;
  protected IStruct<? extends IValueRevLinks<?>> fRevLinksStruct;
  protected IValueLink.OnLinkedDeletion fOnLinkedDeletion;
  protected ISwitchLinkedManager fSwitchLinkManager;

  public StructLink(int pCoreStructId, Class<?> pValueClass) {
    super(pCoreStructId, LENGTH_DYNAMIC, null);
    fValueClass = pValueClass;
  }

  public StructLink(ExtendedStructId pExtendedId, Class<?> pValueClass, String pName) {
    super(pExtendedId, LENGTH_DYNAMIC, pName);
    fValueClass = pValueClass;
  }

  /**
   * Returns this cast to the caller's expected type so setters can be chained; a wrong target type
   * fails with ClassCastException at the assignment.
   */
  public <RET extends StructLink> RET setLinkedIsSlave(boolean pLinkedIsSlave) {
    fLinkedIsSlave = pLinkedIsSlave;
    return (RET) this;
  }

  /** Makes the link bidirectional: the links are registered in pRevLinksStruct of the target. */
  public <RET extends StructLink> RET setBidirLink(IStruct<? extends IValueRevLinks<?>> pRevLinksStruct, IValueLink.OnLinkedDeletion pOnLinkedDeletion) {
    // Passing a null struct here makes isBidirectional false again, while pOnLinkedDeletion is
    // still stored.
    fRevLinksStruct = pRevLinksStruct;
    fOnLinkedDeletion = pOnLinkedDeletion;
    return (RET) this;
  }

  /** Manager used by LinkUtils.switchIdInAllLinkers for links of this struct. */
  public <RET extends StructLink> RET setSwitchLinkManager(ISwitchLinkedManager pSwitchLinkManager) {
    fSwitchLinkManager = pSwitchLinkManager;
    return (RET) this;
  }

  /**
   * Null unless setSwitchLinkManager was called; LinkUtils.switchIdInAllLinkers then uses its
   * default switch, which repoints the link value and saves the linker.
   */
  public ISwitchLinkedManager getSwitchLinkManager() {
    return fSwitchLinkManager;
  }

  @Override
  public boolean isBidirectional() {
    return fRevLinksStruct != null;
  }

  @Override
  public boolean isLinkedIsSlave() {
    return fLinkedIsSlave;
  }

  @Override
  public IValueLink.OnLinkedDeletion onLinkedDeletion() {
    // Null until setBidirLink sets it.
    return fOnLinkedDeletion;
  }

  @Override
  public IStruct<? extends IValueRevLinks<?>> getRevLinksStruct() {
    return fRevLinksStruct;
  }

  @Override
  public V toValue(Object pPojo, IValueOwner pOwner) {
    // A null reader and a length of 0 make newValue initialise the value from pPojo.
    return Struct.newValue(this, fValueClass, pOwner, pPojo, null, 0);
  }

  @Override
  public V readValue(StructReader pReader, int pLength, IValueOwner pOwner) {
    // The pojo is null here, so newValue initialises from the reader with the database flag set to
    // true.
    return Struct.newValue(this, fValueClass, pOwner, null, pReader, pLength);
  }
}
