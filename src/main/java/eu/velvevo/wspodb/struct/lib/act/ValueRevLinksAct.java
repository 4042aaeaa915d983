/*
 * Stores, on a linked record, the reverse side of act links, split by stage into three sorted maps
 * that are created lazily. Their keys hold the linker record id, the sorting date and the role,
 * and their values are a null marker. addRevLink and removeRevLink read the stage and key data
 * through the link's ILinkActAdapter and pick the map with getActs, which creates a map only on
 * add. getPojo and getFirstLink turn keys back into RevLinkAct views that load the linker record
 * only when asked. Persisting, visiting, copying and serializing go over the maps in the order
 * pending, completed, forthcoming.
 */
package eu.velvevo.wspodb.struct.lib.act;

import com.orientechnologies.orient.core.id.ORID;
import com.velvevo.src.act.IAct;

import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.IStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueInitable;
import eu.velvevo.orient.recordstruct.IValueVisitor;
import eu.velvevo.orient.recordstruct.impl.IStructWriter;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.lib.bigable.ValueBigableSortedMap;
import eu.velvevo.orient.recordstruct.lib.primitive.ValueNull;
import eu.velvevo.orient.recordstruct.link.ILink;
import eu.velvevo.orient.recordstruct.link.IValueLink;
import eu.velvevo.orient.recordstruct.link.IValueRevLinks;
import eu.velvevo.orient.recordstruct.link.LinkUtils;
import eu.velvevo.orient.recordstruct.value.ValueUpdatableAbstract;
import eu.velvevo.wspodb.config.WspOdbTypes;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Reverse links of act links (tasks): one sorted map per stage (pending, completed, forthcoming),
 * keyed by sorting date, task record and role.
 */
public class ValueRevLinksAct extends ValueUpdatableAbstract<Collection<ILink>> implements IValueRevLinks<Collection<ILink>>, IValueInitable {

  /**
   * Each map stays null until a link of its stage is added.
   */
  protected ValueBigableSortedMap<ValueRevLinkKeyAct, IValue<?>> fPending;
  protected ValueBigableSortedMap<ValueRevLinkKeyAct, IValue<?>> fCompleted;
  protected ValueBigableSortedMap<ValueRevLinkKeyAct, IValue<?>> fForthcoming;

  /** An act link as seen from the linked record. */
  protected class RevLinkAct implements ILink, ILinkActAdapter {
    protected ValueRevLinkKeyAct fKey;
    protected IAct.ActStage fStage;
    /**
     * Caches the linker record once getLinker has loaded it.
     */
    protected IRecordStruct<IValue<?>> fLinker;

    protected RevLinkAct(ValueRevLinkKeyAct pKey, IAct.ActStage pStage) {
      fKey = pKey;
      fStage = pStage;
    }

    @Override
    public ORID getLinkerId() {
      return fKey.getRid();
    }

    @SuppressWarnings("unchecked")
    @Override
    public IRecordStruct<IValue<?>> getLinker() {
      // Loads the linker by the rid kept in the key, only on the first call, and later calls reuse
      // that record.
      if (fLinker == null)
        fLinker = (IRecordStruct<IValue<?>>) getDb().load(fKey.getRid());
      return fLinker;
    }

    @Override
    public ORID getLinkedId() {
      // The linked side is always the record that owns this reverse-links value.
      return getMainRecord().getIdentity();
    }

    @Override
    public IRecordStruct<IValue<?>> getLinked() {
      return getMainRecord();
    }

    @Override
    public IValueLink getLinkValueInLinker() {
      IRecordStruct<IValue<?>> vLinker = getLinker();
      // Looks for the forward link value inside the linker record, and gives null when the linker
      // cannot be loaded.
      return vLinker == null ? null : LinkUtils.findLinkValue(vLinker, this);
    }

    @Override
    public IValueRevLinks<?> getRevLinksValueInLinked() {
      return ValueRevLinksAct.this;
    }

    @Override
    public String getLinkKey() {
      // Act reverse links always report an empty key.
      return "";
    }

    @Override
    public IAct.ActStage getActStage() {
      return fStage;
    }

    @Override
    public long getActSortingDt() {
      return fKey.getSortingDt();
    }

    @Override
    public byte getActLinkRole() {
      return fKey.getRole();
    }

    @SuppressWarnings("unchecked")
    @Override
    public <I> I getAdapted(Class<I> pInterface) {
      // The view adapts to the enclosing reverse-links value or to itself as ILinkActAdapter, and
      // gives null for any other interface.
      if (pInterface == IValueRevLinks.class)
        return (I) ValueRevLinksAct.this;
      return pInterface == ILinkActAdapter.class ? (I) this : null;
    }
  }

  @Override
  public IStruct<ValueRevLinksAct> getStruct() {
    return WspOdbTypes.REVLINKS_ACT;
  }

  public ValueBigableSortedMap<ValueRevLinkKeyAct, IValue<?>> getPendingActs() {
    return fPending;
  }

  public ValueBigableSortedMap<ValueRevLinkKeyAct, IValue<?>> getCompletedActs() {
    return fCompleted;
  }

  public ValueBigableSortedMap<ValueRevLinkKeyAct, IValue<?>> getForthcomingActs() {
    return fForthcoming;
  }

  protected ValueBigableSortedMap<ValueRevLinkKeyAct, IValue<?>> getActs(IAct.ActStage pStage, boolean pCreate) {
    // With pCreate false a missing map comes back as null; with true it is created once, with this
    // value as owner, and kept in its field. Any stage other than pending and completed uses the
    // forthcoming map.
    switch (pStage) {
    case pending:
      return fPending != null || !pCreate ? fPending : (fPending = WspOdbTypes.REVLINKS_ACTMAP.toValue(null, this));
    case completed:
      return fCompleted != null || !pCreate ? fCompleted : (fCompleted = WspOdbTypes.REVLINKS_ACTMAP.toValue(null, this));
    default:
      return fForthcoming != null || !pCreate ? fForthcoming : (fForthcoming = WspOdbTypes.REVLINKS_ACTMAP.toValue(null, this));
    }
  }

  @Override
  public Collection<ILink> getPojo() {
    // A new list is built on each call, in ActStage.values() order and then in each map's key
    // order.
    List<ILink> vLinks = new ArrayList<>();
    for (IAct.ActStage vStage : IAct.ActStage.values()) {
      ValueBigableSortedMap<ValueRevLinkKeyAct, IValue<?>> vActs = getActs(vStage, false);
      if (vActs != null)
        for (ValueRevLinkKeyAct vKey : vActs.getPojo().keySet())
          vLinks.add(new RevLinkAct(vKey, vStage));
    }
    return vLinks;
  }

  @Override
  public boolean hasAtLeastOneRevLink() {
    return getFirstLink() != null;
  }

  @Override
  public ILink getFirstLink() {
    for (IAct.ActStage vStage : IAct.ActStage.values()) {
      ValueBigableSortedMap<ValueRevLinkKeyAct, IValue<?>> vActs = getActs(vStage, false);
      // Returns the first key of the first non-empty stage in ActStage order, so keys in later
      // stages are not compared.
      if (vActs != null && !vActs.getPojo().isEmpty())
        return new RevLinkAct(vActs.getPojo().firstKey(), vStage);
    }
    return null;
  }

  @Override
  public void addRevLink(ILink pLink) {
    // The link must adapt to ILinkActAdapter, and its stage picks the map.
    ILinkActAdapter vAct = pLink.getAdapted(ILinkActAdapter.class);
    ValueBigableSortedMap<ValueRevLinkKeyAct, IValue<?>> vActs = getActs(vAct.getActStage(), true);
    // Putting an equal key again replaces the same null marker, so adding one link twice leaves a
    // single entry.
    vActs.getPojo().put(new ValueRevLinkKeyAct(pLink.getLinkerId(), vAct, vActs), ValueNull.NULL);
  }

  @Override
  public void removeRevLink(ILink pLink) {
    ILinkActAdapter vAct = pLink.getAdapted(ILinkActAdapter.class);
    ValueBigableSortedMap<ValueRevLinkKeyAct, IValue<?>> vActs = getActs(vAct.getActStage(), false);
    // Removal finds the entry by building an equal key from the same link data; when the stage has
    // no map, nothing happens.
    if (vActs != null)
      vActs.getPojo().remove(new ValueRevLinkKeyAct(pLink.getLinkerId(), vAct, vActs));
  }

  protected IValue<?>[] getMaps() {
    return new IValue<?>[] { fPending, fCompleted, fForthcoming };
  }

  @Override
  public void onPersist(PersistStep pStep, IRecordStruct<?> pRecord, boolean pRemovedValue) {
    // Before the owning record is deleted, each reverse link is reported to
    // LinkUtils.onLinkedDeleted, and only then do the maps get the step.
    if (pRemovedValue && pStep == PersistStep.beforeDelete)
      for (ILink vLink : getPojo())
        LinkUtils.onLinkedDeleted(vLink);
    for (IValue<?> vMap : getMaps())
      if (vMap != null)
        vMap.onPersist(pStep, pRecord, pRemovedValue);
    super.onPersist(pStep, pRecord, pRemovedValue);
  }

  @Override
  public IValueVisitor.Result accept(IValueVisitor pVisitor) {
    IValueVisitor.Result vResult = pVisitor.visitValue(this);
    // Maps are visited only when the visitor goes on into children, and a stopVisiting from any
    // map ends the walk.
    if (vResult == IValueVisitor.Result.gotoNext)
      for (IValue<?> vMap : getMaps())
        if (vMap != null && vMap.accept(pVisitor) == IValueVisitor.Result.stopVisiting)
          return IValueVisitor.Result.stopVisiting;
    return vResult.returnResult();
  }

  @SuppressWarnings("unchecked")
  @Override
  public <RET extends IValue<Collection<ILink>>> RET copyFrom(IValue<?> pFromValue, CopyObjective pObjective) {
    ValueRevLinksAct vFrom = (ValueRevLinksAct) pFromValue;
    // Each map is replaced by a copy owned by this value, or by null when the source has none, so
    // maps this value already held are dropped.
    fPending = vFrom.fPending == null ? null : vFrom.fPending.copy(this, pObjective);
    fCompleted = vFrom.fCompleted == null ? null : vFrom.fCompleted.copy(this, pObjective);
    fForthcoming = vFrom.fForthcoming == null ? null : vFrom.fForthcoming.copy(this, pObjective);
    setDirty();
    return (RET) this;
  }

  @Override
  public void writeValue(IStructWriter pWriter) {
    pWriter.startValue(getStruct(), IStruct.DYNAMICLENGTH_MAX_FOR_2_BYTES);
    // Always three slots in getMaps order, each possibly null, which initFromStream reads back in
    // the same order.
    for (IValue<?> vMap : getMaps())
      pWriter.addAsValueOrNull(vMap);
    pWriter.endValue(getStruct());
  }

  @Override
  public void initFromStream(IStruct<?> pStruct, StructReader pReader, int pLen, boolean pInitFromDb) {
    pReader.pushOwner(this);
    fPending = pReader.getAsValueOrNull();
    fCompleted = pReader.getAsValueOrNull();
    fForthcoming = pReader.getAsValueOrNull();
    pReader.popOwner();
    // A value read from the database starts clean, while one read from any other stream starts
    // dirty.
    fDirty = !pInitFromDb;
  }

  @Override
  public void initFromPojo(IStruct<?> pStruct, Object pPojo) {
  }
}
