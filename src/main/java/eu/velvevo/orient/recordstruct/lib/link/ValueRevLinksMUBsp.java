/*
 * Reverse-link value of a linked record, which stores each link pointing at it as a RevLink made
 * of the linker id, the link key and a copy of the link's both-side properties. addRevLink first
 * drops every stored entry that isSlotOf picks as the new link's slot, then appends, so a subclass
 * changes uniqueness by overriding isSlotOf alone. writeValue stores a count, then rid, key and
 * properties per link, and initFromStream reads them back in the same order. RevLink loads its
 * linker through the database on first use, and uses the enclosing value's owner and link type
 * name for adapter lookups.
 */
package eu.velvevo.orient.recordstruct.lib.link;

import com.orientechnologies.orient.core.id.ORID;

import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.IStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueInitable;
import eu.velvevo.orient.recordstruct.impl.IStructWriter;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.lib.base.ValueRID;
import eu.velvevo.orient.recordstruct.link.ILink;
import eu.velvevo.orient.recordstruct.link.ILinkBothSidePropertiesAdapter;
import eu.velvevo.orient.recordstruct.link.ILinkNamedAdapter;
import eu.velvevo.orient.recordstruct.link.IValueLink;
import eu.velvevo.orient.recordstruct.link.IValueRevLinks;
import eu.velvevo.orient.recordstruct.link.LinkUtils;
import eu.velvevo.orient.recordstruct.value.ValueUpdatableAbstract;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Reverse links holding many links, each stored as its linker id, its key and a copy of its
 * both-side properties. When the record is deleted, each link gets its OnLinkedDeletion.
 */
public class ValueRevLinksMUBsp<BSP extends IValue<?>> extends ValueUpdatableAbstract<Collection<ILink>> implements IValueRevLinks<Collection<ILink>>, IValueInitable {

  protected IStruct<?> fStruct;
  /**
   * Links are kept in insertion order, so getFirstLink returns the oldest surviving one.
   */
  protected ArrayList<RevLink> fLinks = new ArrayList<>(2);
  /** Name of these links when they are the sub reverse links of a named wrapper. */
  protected String fLinkTypeName;

  /** A link as seen from the linked record. */
  public class RevLink implements ILink, ILinkBothSidePropertiesAdapter<BSP>, ILinkNamedAdapter {
    /**
     * This is typed as ORID but writeValue casts it to ValueRID, so entries must be built with a
     * ValueRID, as addRevLink and initFromStream do.
     */
    protected ORID fLinkerRid;
    protected String fKey;
    protected BSP fBsp;
    /**
     * Cached linker record, filled by getLinker and not reset in this class.
     */
    protected IRecordStruct<IValue<?>> fLinker;

    protected RevLink(ORID pLinkerRid, String pKey, BSP pBsp) {
      fLinkerRid = pLinkerRid;
      fKey = pKey;
      fBsp = pBsp;
    }

    @Override
    public ORID getLinkerId() {
      return fLinkerRid;
    }

    @SuppressWarnings("unchecked")
    @Override
    public IRecordStruct<IValue<?>> getLinker() {
      // Only a non-null result is cached, so if the load yields null, each later call loads again.
      if (fLinker == null)
        fLinker = (IRecordStruct<IValue<?>>) getDb().load(fLinkerRid);
      return fLinker;
    }

    @Override
    public ORID getLinkedId() {
      return getMainRecord().getIdentity();
    }

    @Override
    public IRecordStruct<IValue<?>> getLinked() {
      return getMainRecord();
    }

    @Override
    public IValueLink getLinkValueInLinker() {
      IRecordStruct<IValue<?>> vLinker = getLinker();
      // Null when the linker can't be loaded; otherwise it is the link value inside the linker
      // that matches this reverse link.
      return vLinker == null ? null : LinkUtils.findLinkValue(vLinker, this);
    }

    @Override
    public IValueRevLinks<?> getRevLinksValueInLinked() {
      // When this value sits inside another reverse-links value, such as a named wrapper, that
      // owner is reported instead. Callers therefore reach the top reverse-links value of the
      // linked record.
      return fOwner instanceof IValueRevLinks ? (IValueRevLinks<?>) fOwner : ValueRevLinksMUBsp.this;
    }

    @Override
    public String getLinkKey() {
      return fKey;
    }

    @Override
    public BSP getBothSideProperties() {
      return fBsp;
    }

    @Override
    public void setBothSideProperties(BSP pBothSideProps) {
      fBsp = pBothSideProps;
      // Marks the whole reverse-links value dirty, since the properties are written as part of it.
      setDirty();
    }

    @Override
    public String getLinkTypeName() {
      return fLinkTypeName;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <I> I getAdapted(Class<I> pInterface) {
      if (pInterface == IValueRevLinks.class)
        return (I) getRevLinksValueInLinked();
      // Because && binds before ||, the both-side adapter is always offered, while the named
      // adapter is offered only when a link type name is set.
      if (pInterface == ILinkBothSidePropertiesAdapter.class || pInterface == ILinkNamedAdapter.class && fLinkTypeName != null)
        return (I) this;
      return null;
    }
  }

  /** Names these links, as sub reverse links of a named wrapper. */
  public void setLinkTypeName(String pName) {
    // ValueRevLinksNamed.putSub sets this to the group's name. Every RevLink then reports it
    // through getLinkTypeName.
    fLinkTypeName = pName;
  }

  @Override
  public IStruct<?> getStruct() {
    return fStruct;
  }

  @Override
  public Collection<ILink> getPojo() {
    // Returns a new list, so callers can't change the stored list, but the RevLink entries
    // themselves are shared.
    return new ArrayList<>(fLinks);
  }

  @Override
  public boolean hasAtLeastOneRevLink() {
    return !fLinks.isEmpty();
  }

  @Override
  public ILink getFirstLink() {
    return fLinks.isEmpty() ? null : fLinks.get(0);
  }

  /** True if pStored is the slot of pLink, to be replaced when pLink is added. */
  protected boolean isSlotOf(RevLink pStored, ILink pLink) {
    // The default slot is the same linker with the same key, so one linker can hold several
    // entries here under different keys.
    return pStored.fLinkerRid.equals(pLink.getLinkerId()) && pStored.fKey.equals(pLink.getLinkKey());
  }

  @SuppressWarnings("unchecked")
  @Override
  public void addRevLink(ILink pLink) {
    // Removing before adding keeps at most one entry per slot. For example, adding a link from
    // linker L with key "a" twice leaves one entry that holds the latest properties.
    fLinks.removeIf(pStored -> isSlotOf(pStored, pLink));
    IValue<?> vBsp = LinkUtils.getBothSideProperties(pLink);
    // The linker id is wrapped in a ValueRID so that writeValue can encode it. The both-side
    // properties are copied with this value as owner instead of being shared with the link.
    fLinks.add(new RevLink(new ValueRID(pLink.getLinkerId()), pLink.getLinkKey(), vBsp == null ? null : (BSP) vBsp.copy(this, CopyObjective.forDuplicate)));
    setDirty();
  }

  @Override
  public void removeRevLink(ILink pLink) {
    // This matches on linker and key directly, not through isSlotOf, so a subclass's wider slot
    // rule doesn't widen removal. The value is marked dirty only when an entry was actually
    // removed.
    if (fLinks.removeIf(pStored -> pStored.fLinkerRid.equals(pLink.getLinkerId()) && pStored.fKey.equals(pLink.getLinkKey())))
      setDirty();
  }

  @Override
  public void onPersist(PersistStep pStep, IRecordStruct<?> pRecord, boolean pRemovedValue) {
    // This runs only when the value is removed because its record is being deleted. Looping over a
    // copy lets onLinkedDeleted change fLinks during the loop.
    if (pRemovedValue && pStep == PersistStep.beforeDelete) {
      for (RevLink vLink : new ArrayList<>(fLinks))
        LinkUtils.onLinkedDeleted(vLink);
    }
    super.onPersist(pStep, pRecord, pRemovedValue);
  }

  @SuppressWarnings("unchecked")
  @Override
  public <RET extends IValue<Collection<ILink>>> RET copyFrom(IValue<?> pFromValue, CopyObjective pObjective) {
    // Entries are appended after any links already held, without isSlotOf checks. Rids and keys
    // are shared, and the properties are copied using pObjective.
    for (RevLink vLink : ((ValueRevLinksMUBsp<BSP>) pFromValue).fLinks)
      fLinks.add(new RevLink(vLink.fLinkerRid, vLink.fKey, vLink.fBsp == null ? null : (BSP) vLink.fBsp.copy(this, pObjective)));
    setDirty();
    return (RET) this;
  }

  @Override
  public void writeValue(IStructWriter pWriter) {
    pWriter.startValue(getStruct(), IStruct.DYNAMICLENGTH_MAX_FOR_2_BYTES);
    // This is the link count. The per-link layout of rid, key string and properties-or-null below
    // must match initFromStream's reads exactly.
    pWriter.addAsIntDynLength(fLinks.size());
    for (RevLink vLink : fLinks) {
      ((ValueRID) vLink.fLinkerRid).writeValue(pWriter);
      pWriter.addAsString(vLink.fKey);
      pWriter.addAsValueOrNull(vLink.fBsp);
    }
    pWriter.endValue(getStruct());
  }

  @Override
  public void initFromStream(IStruct<?> pStruct, StructReader pReader, int pLen, boolean pInitFromDb) {
    fStruct = pStruct;
    int vCount = pReader.getAsIntDynLength();
    // Pushing this value as owner makes the rid and properties read inside the loop belong to it
    // until popOwner.
    pReader.pushOwner(this);
    for (int i = 0; i < vCount; i++) {
      ValueRID vRid = pReader.getAsValue();
      String vKey = pReader.getAsString();
      fLinks.add(new RevLink(vRid, vKey, pReader.getAsValueOrNull()));
    }
    pReader.popOwner();
    // Values loaded from the database start clean; values built from any other stream start dirty
    // so that they get saved.
    fDirty = !pInitFromDb;
  }

  @Override
  public void initFromPojo(IStruct<?> pStruct, Object pPojo) {
    // Only the struct is taken and the pojo is ignored, so the value starts with no links.
    fStruct = pStruct;
  }
}
