package eu.velvevo.orient.recordstruct.lib.link;

import com.orientechnologies.orient.core.id.ORID;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.orient.IDatabase;
import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.IStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueInitable;
import eu.velvevo.orient.recordstruct.IValueVisitor;
import eu.velvevo.orient.recordstruct.impl.IStructWriter;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.lib.base.ValueRID;
import eu.velvevo.orient.recordstruct.link.ILink;
import eu.velvevo.orient.recordstruct.link.IStructLink;
import eu.velvevo.orient.recordstruct.link.IValueLink;
import eu.velvevo.orient.recordstruct.link.IValueRevLinks;
import eu.velvevo.orient.recordstruct.value.ValueUpdatableAbstract;
import eu.velvevo.orient.tools.rebuild.IRebuildValueAdapter;
import eu.velvevo.orient.tools.rebuild.Rebuild;

/**
 * ValueLinkTiny links a record of the database.<br/>
 * Special operations for optional bi-directional link and slave linked record.<br/>
 * In all cases, if the given OID is invalid, the link is considered to be null.<br/>
 * <br/>
 * By default, the linked record is *NOT* loaded from the database. If you
 * ask the getLinked method, the linked record will be loaded.
 */
public class ValueLinkTiny extends ValueUpdatableAbstract<ILink>implements IValueLink.IValueLinkInternal, IValueInitable, IRebuildValueAdapter {
  /** The definition of the link */
  protected IStructLink<IValueLink> fStruct;
  /** The original object id */
  protected ValueRID fOriginalLinkedRid;
  /** The object id (if invalid it's a null) */
  protected ValueRID fLinkedRid;
  /** The original linked */
  protected IRecordStruct<? extends IValue<?>> fOriginalLinkedRecord;
  /** The (lazy loaded) linked record */
  protected IRecordStruct<? extends IValue<?>> fLinkedRecord;
  /**
   * True if the linked record is considered as only a slave
   */
  protected boolean fLinkedIsSlave;
  /** Prevents reentrant deletion of linked records */
  protected boolean fReentrancyGuard = false;

  @Override
  public IStructLink<IValueLink> getStruct() {
    return fStruct;
  }

  @Override
  public ILink getPojo() {
    return this;
  }

  @Override
  public ORID getLinkerId() {
    return fOwner.getMainRecord().getIdentity();

  }

  @SuppressWarnings("unchecked")
  @Override
  public IRecordStruct<IValue<?>> getLinker() {
    return (IRecordStruct<IValue<?>>) fOwner.getMainRecord();
  }

  @Override
  public ORID getLinkedId() {
    // A loaded record's identity wins over fLinkedRid, because a new record's id changes once it
    // is saved.
    if (fLinkedRecord != null) {
      return fLinkedRecord.getIdentity();
    }
    return fLinkedRid;
  }

  @Override
  public IRecordStruct<? extends IValue<?>> getLinked() {
    if (fLinkedRecord != null) {
      return fLinkedRecord;
    }
    // On an invalid rid a fresh unsaved instance is returned. onPersist gives it a rid and saves
    // it. A failed load is only traced, and the next call tries again.
    if (fLinkedRid.isValid()) {
      fLinkedRecord = (IRecordStruct<? extends IValue<?>>) getDb().load(fLinkedRid.getPojo());
      if (fLinkedRecord == null) {
        LogMgr.publishTrace("Linked id '" + fLinkedRid.getPojo() + "' is not found from record '" + getRecord().getIdentity() + "'.");
      }
    } else {
      fLinkedRecord = (IRecordStruct<? extends IValue<?>>) getDb().newInstance();
    }
    return fLinkedRecord;
  }

  @Override
  public IValueLink getLinkValueInLinker() {
    return this;
  }

  @Override
  public String getLinkKey() {
    return "";
  }

  @Override
  public <RET extends IValue<?>> RET getLinkProperties() {
    return null;
  }

  @Override
  public boolean isBiDirectional() {
    return getStruct().isBidirectional();
  }
  
  @Override
  public boolean isLinkedIsSlave() {
    return fLinkedIsSlave;
  }

  @Override
  public IValueLink.OnLinkedDeletion onLinkedDeletion() {
    return getStruct().onLinkedDeletion();
  }

  @Override
  public boolean setBiDirectional(boolean pIsBiDir) {
    // Bidirectionality is fixed by the struct. False means the change is not supported.
    return false; // Not operation supported
  }

  @Override
  public void setLinkedId(ORID pLinkedRid) {
    // Setting the same id, or null on a link that is already invalid, is a no-op and does not mark
    // the value dirty.
    if (pLinkedRid != null) {
      if (fLinkedRid.equals(pLinkedRid)) {
        return;
      }
    } else if (!fLinkedRid.isValid()) {
      return;
    }
    // After init or unsetDirty the two fields share one ValueRID, so the first change allocates a
    // new ValueRID and leaves the original untouched. Later changes reuse that private copy in
    // place.
    if (fLinkedRid == fOriginalLinkedRid) {
      if (pLinkedRid == null) {
        fLinkedRid = new ValueRID();
      } else {
        fLinkedRid = new ValueRID(pLinkedRid);
      }
    } else {
      if (pLinkedRid == null) {
        fLinkedRid.reset();
      } else {
        fLinkedRid.copyFrom(pLinkedRid);
      }
    }
    // The cached record belonged to the previous id, so it is dropped and reloaded lazily.
    fLinkedRecord = null;
    setDirty();
  }

  @Override
  public void setLinked(IRecordStruct<? extends IValue<?>> pLinked) {
    // Order matters: setLinkedId clears fLinkedRecord, so the record is cached only afterwards.
    // pLinked must not be null.
    setLinkedId(pLinked.getIdentity());
    fLinkedRecord = pLinked;
  }

  @Override
  public boolean setLinkedIsSlaveForNextSave(boolean pLinkedIsSlave) {
    fLinkedIsSlave = pLinkedIsSlave;
    return true;
  }

  @Override
  public boolean setOnLinkedDeletion(IValueLink.OnLinkedDeletion pOnLinkedDeletion) {
    return false;
  }

  @Override
  public boolean setLinkTypeName(String pName) {
    return false;
  }

  @Override
  public boolean setLinkKey(String pKey) {
    return false;
  }

  @Override
  public boolean setLinkProperties(IValue<?> pProperties) {
    return false;
  }

  @SuppressWarnings("unchecked")
  @Override
  public IValueRevLinks<?> getRevLinksValueInLinked() {
    return (IValueRevLinks<?>) getLinked().getRevLinks(getStruct().getRevLinksStruct());
  }

  @Override
  public boolean removeValue() {
    // True only when the owner answers Boolean.TRUE. Any other answer counts as not removed.
    Object vResult = fOwner.onOwnedValueEvent("removeThisValue", this, null);
    return vResult == Boolean.TRUE;
  }

  @Override
  public boolean isLinkValueBindedWith(ILink pLink) {
    // Binding is decided only by the reverse-links struct being the same instance as this link's.
    if (pLink.getAdapted(IValueRevLinks.class).getStruct() != getStruct().getRevLinksStruct()) {
      return false;
    }
    return true;
  }

  @SuppressWarnings("unchecked")
  @Override
  public <I> I getAdapted(Class<I> pInterface) {
    // Only the rebuild adapter is offered. Any other interface gives null.
    if (pInterface == IRebuildValueAdapter.class) {
      return (I) this;
    }
    return null;
  }

  @Override
  public void rebuildValue(Rebuild pRebuildProcess, IValue<?> pValue) {
    // During the rebuildValues stage, the original target's reverse links are rebuilt to include
    // this link, and the target is saved.
    if (pRebuildProcess.getCurrentStage() == Rebuild.RebuildStage.rebuildValues) {
      if (isBiDirectional()) {
        IRecordStruct<? extends IValue<?>> vLinked = getOriginalLinkedRecord();
        if (vLinked != null) {
          IValueRevLinks<?> vRevLinks = vLinked.getOrCreateRevLinks(getStruct().getRevLinksStruct());
          vRevLinks.addRevLink(this);
          vLinked.save();
        }
      }
    }
  }

  /** Lazy loading */
  protected IRecordStruct<? extends IValue<?>> getOriginalLinkedRecord() {
    if (fOriginalLinkedRid == null) {
      return null;
    }
    if (fOriginalLinkedRecord != null) {
      return fOriginalLinkedRecord;
    }
    // When the current and original rids are equal, the record cached by getLinked is shared. An
    // invalid original rid has no record, so null is returned.
    if (!fOriginalLinkedRid.isValid()) {
      return null;
    } else if (fOriginalLinkedRid.equals(fLinkedRid)) {
      fOriginalLinkedRecord = getLinked();
    } else {
      fOriginalLinkedRecord = (IRecordStruct<? extends IValue<?>>) getDb().load(fOriginalLinkedRid.getPojo());
    }
    return fOriginalLinkedRecord;
  }

  @Override
  public final void onPersist(IValue.PersistStep pStep, IRecordStruct<?> pRecord, boolean pRemovedValue) {
    // Nothing happens unless the value is removed or dirty. The after-save step only clears the
    // dirty state.
    if (pRemovedValue || fDirty) {
      if (pStep.isAfterSave()) {
        unsetDirty();
      } else {
        onPersistProps(pStep, pRecord, pRemovedValue);
        ILink vOriginalLink = null;
        IDatabase vDb = null;

        if (pRemovedValue) {
          if (fOriginalLinkedRid != null && fOriginalLinkedRid.isValid()) {
            // Il y avait un link initial valide
            IRecordStruct<? extends IValue<?>> vOriginalRec = getOriginalLinkedRecord();
            if (vOriginalRec != null) {
              if (isLinkedIsSlave()) {
                // cette valeur est l'unique pointeur entrant
                if (!fReentrancyGuard) {
                  try {
                    fReentrancyGuard = true;
                    if (vDb == null) {
                      vDb = getDb();
                      // The transaction is opened and the main record kept in it before the first
                      // write. vDb is fetched once and reused by the later branches.
                      vDb.enforceTransaction();
                      vDb.keepRecordInTransaction(getMainRecord());
                    }
                    vDb.delete(vOriginalRec);
                  } finally {
                    fReentrancyGuard = false;
                  }
                }
              } else if (isBiDirectional()) {
                // desassociation du link inverse
                if (vOriginalLink == null) {
                  if (vDb == null) {
                    vDb = getDb();
                    vDb.enforceTransaction();
                    vDb.keepRecordInTransaction(getMainRecord());
                  }
                  vOriginalLink = getOriginalLink();
                }
                vOriginalRec.getOrCreateRevLinks(getStruct().getRevLinksStruct()).removeRevLink(vOriginalLink);
                vOriginalRec.save();
              }
            }
          }
          // a slave linked record that differs from the original one must be deleted too
          if (isLinkedIsSlave() && fLinkedRid != null && fLinkedRid.isPersistent()) {
            if (fOriginalLinkedRid == null || !fOriginalLinkedRid.equals(fLinkedRid)) {
              IRecordStruct<? extends IValue<?>> vRec = getLinked();
              if (!fReentrancyGuard && vRec != null) {
                try {
                  fReentrancyGuard = true;
                  if (vDb == null) {
                    vDb = getDb();
                    vDb.enforceTransaction();
                    vDb.keepRecordInTransaction(getMainRecord());
                  }
                  vDb.delete(vRec);
                } finally {
                  fReentrancyGuard = false;
                }
              }

            }
          }
        } else {
          // Sinon, found conserne les differences entre link final et initial
          boolean vNeedSaveLinked = false;
          // s'il y a un lazy instance qui vient juste d'etre persisted
          if (fLinkedRecord != null) {
            // A lazy record that is still new gets a persistent rid now, and the link is repointed
            // to it. It is saved at the end of this step.
            if (fLinkedRecord.getIdentity().isNew()) {
              getDb().enforceRid(fLinkedRecord); // sera save plus bas
              setLinked(fLinkedRecord);
              vNeedSaveLinked = true;
            }
            fLinkedRid.copyFrom(fLinkedRecord.getIdentity());
          } // fin de remplacement du pointeur si valeur persisted juste avant

          // si un ancien target est en cascade et different, le detruire
          if (fOriginalLinkedRid != null && fOriginalLinkedRid.isValid()) {
            if (!fOriginalLinkedRid.equals(fLinkedRid)) {
              // Il y avait un ancien link, mais il n'avait pas le meme Rid que le nouveau
              IRecordStruct<? extends IValue<?>> vOriginalRec = getOriginalLinkedRecord();
              if (vOriginalRec != null) {
                if (isLinkedIsSlave()) {
                  // cette valeur est l'unique pointeur entrant
                  if (!fReentrancyGuard) {
                    try {
                      fReentrancyGuard = true;
                      if (vDb == null) {
                        vDb = getDb();
                        vDb.enforceTransaction();
                        vDb.keepRecordInTransaction(getMainRecord());
                      }
                      vDb.delete(vOriginalRec);
                    } finally {
                      fReentrancyGuard = false;
                    }
                  }
                } else if (isBiDirectional()) {
                  // desassociation du link inverse
                  if (vOriginalLink == null) {
                    if (vDb == null) {
                      vDb = getDb();
                      vDb.enforceTransaction();
                      vDb.keepRecordInTransaction(getMainRecord());
                    }
                    vOriginalLink = getOriginalLink();
                  }
                  vOriginalRec.getOrCreateRevLinks(getStruct().getRevLinksStruct()).removeRevLink(vOriginalLink);
                  vOriginalRec.save();
                }
              }
            }
          } // Fin de delete si jamais original a ete remplace

          // si valeur valide : mettre a jour couple revlinks, s'il s'agit d'une mise a jour
          if (fLinkedRid.isValid() && isBiDirectional()) {
            if (vDb == null) {
              vDb = getDb();
              vDb.enforceTransaction();
              vDb.keepRecordInTransaction(getMainRecord());
            }
            // Without an original rid (value built from a pojo), every valid target counts as a
            // new link. vIsUpdated can only be true when a subclass overrides isBspDirty.
            boolean vIsNewLink = fOriginalLinkedRid == null || !fOriginalLinkedRid.equals(fLinkedRid);
            boolean vIsUpdated = !vIsNewLink && isBspDirty();
            if (vIsNewLink || vIsUpdated) {
              IRecordStruct<? extends IValue<?>> vRec = getLinked();
              if (vRec != null) {
                ORID vLinker = getLinkerId();
                // The linker needs a persistent rid before it is registered in the target's
                // reverse links.
                if (vLinker.isNew()) {
                  vLinker = getDb().enforceRid(fOwner.getMainRecord());
                }
                IValueRevLinks<?> vLinkers = vRec.getOrCreateRevLinks(getStruct().getRevLinksStruct());
                if (vIsUpdated) {
                  // replace the previously stored link
                  if (vOriginalLink == null) {
                    vOriginalLink = getOriginalLink();
                  }
                  // The stale stored version is removed before this link is added, so the reverse
                  // links do not hold both.
                  vLinkers.removeRevLink(vOriginalLink);
                }
                vLinkers.addRevLink(this);
                vNeedSaveLinked = true;
              }
            }
          } // fin de associer avec le revlinks
          // sauvegarder le lazy si besoin
          if (vNeedSaveLinked) {
            getDb().enforceTransaction();
            fLinkedRecord.save();
          }
        } // fin dans cas non deleted
      } // fin dans case non aftersave
    } // fin dans le cas remove ou dirty

  }

  protected void onPersistProps(IValue.PersistStep pStep, IRecordStruct<?> pRecord, boolean pRemovedValue) {
  }

  /**
   * Called on persist, to test if the inverse register must be updated.<br/>
   * @return false by default.
   */
  protected boolean isBspDirty() {
    return false;
  }

  /**
   * Called on persist, to get the last stored version of the link.
   * @return this by default.
   */
  protected ILink getOriginalLink() {
    return this;
  }


  @Override
  public <RET extends IValue<ILink>> RET copyFrom(IValue<?> pFromValue, IValue.CopyObjective pObjective) {
    // pFromValue must be a ValueLinkTiny, otherwise the cast throws.
    ValueLinkTiny vFrom = (ValueLinkTiny) pFromValue;
    setLinkedId(vFrom.getLinkedId()); // Marque le status dirty, si le id est change
    // The source's cached record is taken only if it has one, so an existing cache here is kept
    // otherwise.
    if (vFrom.fLinkedRecord != null) {
      this.fLinkedRecord = vFrom.fLinkedRecord;
    }
    return (RET) this;
  }

  @Override
  public final IValueVisitor.Result accept(IValueVisitor pVisitor) {
    IValueVisitor.Result vResult = pVisitor.visitValue(this);
    // Sub-values are visited only on gotoNext. A stopVisiting result from them ends the whole
    // visit.
    if (vResult == IValueVisitor.Result.gotoNext) {
      if (acceptOnProps(pVisitor) == IValueVisitor.Result.stopVisiting) {
        return IValueVisitor.Result.stopVisiting;
      }
    }
    return vResult.returnResult();

  }

  protected IValueVisitor.Result acceptOnProps(IValueVisitor pVisitor) {
    return fLinkedRid.accept(pVisitor);
  }

  @Override
  public void onEvent(String pEvent, boolean pForceUnmarshall, boolean pDispatchInSubRecord, Object pParams) {
    fLinkedRid.onEvent(pEvent, pForceUnmarshall, pDispatchInSubRecord, pParams);
  }

  @Override
  public final void writeValue(IStructWriter pWriter) {
    pWriter.startValue(getStruct(), 0);
    writeLink(pWriter);
    pWriter.endValue(getStruct());
  }

  protected void writeLink(IStructWriter pWriter) {
    // if a link is made to a new dirty record, save it first so that its rid can be written
    if (fLinkedRid.isNew() && fLinkedRecord != null && fLinkedRecord.isDirty()) {
      fLinkedRecord.save();
      fLinkedRid.copyFrom(fLinkedRecord.getIdentity());
    }

    fLinkedRid.writeValue(pWriter);
  }

  @Override
  public void initFromStream(IStruct<?> pStruct, StructReader pReader, int pLen, boolean pInitFromDb) {
    fStruct = (IStructLink<IValueLink>) pStruct;
    fLinkedIsSlave = fStruct.isLinkedIsSlave();
    // The stream rid serves as both current and original. The value starts dirty only when it was
    // not read from the database.
    fDirty = !pInitFromDb;
    fLinkedRid = (ValueRID) pReader.getAsValue();
    fOriginalLinkedRid = fLinkedRid;
  }

  @Override
  public void initFromPojo(IStruct<?> pStruct, Object pPojo) {
    fStruct = (IStructLink<IValueLink>) pStruct;
    fLinkedIsSlave = fStruct.isLinkedIsSlave();
    // Null or any other pojo type gives an empty (invalid) link. The original rid stays null here.
    if (pPojo == null) {
      fLinkedRid = new ValueRID();
    } else if (pPojo instanceof ORID) {
      fLinkedRid = new ValueRID((ORID) pPojo);
    } else if (pPojo instanceof IRecordStruct<?>) {
      fLinkedRid = new ValueRID(((IRecordStruct<?>) pPojo).getIdentity());
      fLinkedRecord = (IRecordStruct<? extends IValue<?>>) pPojo;
    } else {
      fLinkedRid = new ValueRID();
    }
  }

  @Override
  protected void unsetDirty() {
    if (fDirty) {
      fDirty = false;
      // The saved state becomes the new original, and both fields alias one ValueRID again. A
      // slave flag set for the next save reverts to the struct default here, so it lasts for one
      // save only.
      fOriginalLinkedRid = fLinkedRid;
      fOriginalLinkedRecord = fLinkedRecord;
      fLinkedIsSlave = fStruct.isLinkedIsSlave();
    }
  }
}
