/*
 * Reverse-link value of a linked record that sorts incoming links into groups by link type name.
 * Each group is a ValueRevLinksMUBsp made from the wrapper struct's sub reverse-links struct.
 * Adding sends a link to its group and creates the group on demand, and removing drops a group
 * once it is empty. Queries combine the groups in name order, and writeValue stores the group
 * count, then each name followed by its group's own encoding, which initFromStream reads back in
 * that order. Groups are registered only through putSub, which also gives each group its name.
 */
package eu.velvevo.orient.recordstruct.lib.link.named;

import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.IStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueInitable;
import eu.velvevo.orient.recordstruct.impl.IStructWriter;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.lib.link.ValueRevLinksMUBsp;
import eu.velvevo.orient.recordstruct.link.ILink;
import eu.velvevo.orient.recordstruct.link.ILinkNamedAdapter;
import eu.velvevo.orient.recordstruct.link.IValueRevLinks;
import eu.velvevo.orient.recordstruct.link.StructRevLinksWrapper;
import eu.velvevo.orient.recordstruct.value.ValueUpdatableAbstract;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Reverse links grouped by link type name, each group being sub reverse links of the struct given
 * by the {@link StructRevLinksWrapper}.
 */
public class ValueRevLinksNamed extends ValueUpdatableAbstract<Collection<ILink>> implements IValueRevLinks<Collection<ILink>>, IValueInitable {

  protected StructRevLinksWrapper<?> fStruct;
  /**
   * The TreeMap keeps groups sorted by name, so getLinks, getFirstLink and writeValue all go in
   * the same name order, with the empty name first.
   */
  protected TreeMap<String, ValueRevLinksMUBsp<?>> fSubs = new TreeMap<>();

  @Override
  public IStruct<?> getStruct() {
    return fStruct;
  }

  @Override
  public Collection<ILink> getPojo() {
    return getLinks();
  }

  /** All the links, of all names. */
  public Collection<ILink> getLinks() {
    ArrayList<ILink> vLinks = new ArrayList<>();
    for (ValueRevLinksMUBsp<?> vSub : fSubs.values())
      vLinks.addAll(vSub.getPojo());
    return vLinks;
  }

  public ILink getFirstLinkByName(String pName) {
    ValueRevLinksMUBsp<?> vSub = fSubs.get(pName);
    return vSub == null ? null : vSub.getFirstLink();
  }

  /** Names having at least one link. */
  public Set<String> getLinkTypeNameLinkers() {
    TreeSet<String> vNames = new TreeSet<>();
    for (Map.Entry<String, ValueRevLinksMUBsp<?>> vEntry : fSubs.entrySet())
      if (vEntry.getValue().hasAtLeastOneRevLink())
        vNames.add(vEntry.getKey());
    return vNames;
  }

  @Override
  public boolean hasAtLeastOneRevLink() {
    // True when any group still holds a link; the name set is built only to be tested.
    return !getLinkTypeNameLinkers().isEmpty();
  }

  @Override
  public ILink getFirstLink() {
    // Empty groups are skipped, so the result is the oldest link of the first non-empty group by
    // name.
    for (ValueRevLinksMUBsp<?> vSub : fSubs.values())
      if (vSub.hasAtLeastOneRevLink())
        return vSub.getFirstLink();
    return null;
  }

  protected static String getName(ILink pLink) {
    ILinkNamedAdapter vNamed = pLink.getAdapted(ILinkNamedAdapter.class);
    // A link without the named adapter, or with a null name, goes to the group named by the empty
    // string.
    return vNamed != null && vNamed.getLinkTypeName() != null ? vNamed.getLinkTypeName() : "";
  }

  @Override
  public void addRevLink(ILink pLink) {
    String vName = getName(pLink);
    ValueRevLinksMUBsp<?> vSub = fSubs.get(vName);
    if (vSub == null) {
      // The sub struct builds a new group owned by this value; it must yield a ValueRevLinksMUBsp
      // or the cast fails.
      vSub = (ValueRevLinksMUBsp<?>) fStruct.getSubRevLinksStruct().toValue(null, this);
      putSub(vName, vSub);
    }
    vSub.addRevLink(pLink);
  }

  @Override
  public void removeRevLink(ILink pLink) {
    String vName = getName(pLink);
    ValueRevLinksMUBsp<?> vSub = fSubs.get(vName);
    if (vSub != null) {
      vSub.removeRevLink(pLink);
      // An emptied group is dropped so that it is neither written nor listed by
      // getLinkTypeNameLinkers.
      if (!vSub.hasAtLeastOneRevLink())
        fSubs.remove(vName);
      // This value is marked dirty whenever the name has a group, even when no link matched.
      setDirty();
    }
  }

  protected void putSub(String pName, ValueRevLinksMUBsp<?> pSub) {
    pSub.setLinkTypeName(pName);
    fSubs.put(pName, pSub);
  }

  @Override
  public void onPersist(PersistStep pStep, IRecordStruct<?> pRecord, boolean pRemovedValue) {
    // Looping over a copy is required because a group's delete handling reaches this value through
    // RevLink.getRevLinksValueInLinked. It can then call removeRevLink here, which may drop groups
    // from fSubs.
    for (ValueRevLinksMUBsp<?> vSub : new ArrayList<>(fSubs.values()))
      vSub.onPersist(pStep, pRecord, pRemovedValue);
    super.onPersist(pStep, pRecord, pRemovedValue);
  }

  @SuppressWarnings("unchecked")
  @Override
  public <RET extends IValue<Collection<ILink>>> RET copyFrom(IValue<?> pFromValue, CopyObjective pObjective) {
    // Each group is copied with this value as owner and renamed by putSub; a group already held
    // under the same name is replaced.
    for (Map.Entry<String, ValueRevLinksMUBsp<?>> vEntry : ((ValueRevLinksNamed) pFromValue).fSubs.entrySet())
      putSub(vEntry.getKey(), vEntry.getValue().copy(this, pObjective));
    setDirty();
    return (RET) this;
  }

  @Override
  public void writeValue(IStructWriter pWriter) {
    pWriter.startValue(fStruct, IStruct.DYNAMICLENGTH_MAX_FOR_2_BYTES);
    // Group count first, then for each group its name and its full encoded value.
    pWriter.addAsIntDynLength(fSubs.size());
    for (Map.Entry<String, ValueRevLinksMUBsp<?>> vEntry : fSubs.entrySet()) {
      pWriter.addAsString(vEntry.getKey());
      vEntry.getValue().writeValue(pWriter);
    }
    pWriter.endValue(fStruct);
  }

  @Override
  public void initFromStream(IStruct<?> pStruct, StructReader pReader, int pLen, boolean pInitFromDb) {
    fStruct = (StructRevLinksWrapper<?>) pStruct;
    int vCount = pReader.getAsIntDynLength();
    pReader.pushOwner(this);
    for (int i = 0; i < vCount; i++) {
      String vName = pReader.getAsString();
      // The group is decoded with this value as owner. Its name is not part of the group's own
      // encoding, so putSub restores it from the name just read.
      putSub(vName, pReader.getAsValue());
    }
    pReader.popOwner();
    // Values loaded from the database start clean; values built from any other stream start dirty.
    fDirty = !pInitFromDb;
  }

  @Override
  public void initFromPojo(IStruct<?> pStruct, Object pPojo) {
    // Only the struct is taken and the pojo is ignored, so the value starts with no groups.
    fStruct = (StructRevLinksWrapper<?>) pStruct;
  }
}
