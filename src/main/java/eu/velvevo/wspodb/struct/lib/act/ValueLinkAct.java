/*
 * Extends a link value with a role byte, a broken-reverse-link flag and a reference id, and reads
 * the stage and sorting date from the ValueTask that owns its enclosing list. Two links match only
 * when the base class binds them and their stage, sorting date and role are equal, and equals
 * relies on this. fOriginalActLinkRole keeps the role as last read or saved, and getOriginalLink
 * returns an OriginalActLink snapshot whenever the role, stage or sorting date differ from their
 * originals. The stream holds a version byte before the base link data, then the role and the
 * reference id after it.
 */
package eu.velvevo.wspodb.struct.lib.act;

import com.orientechnologies.orient.core.id.ORID;
import com.velvevo.src.act.IAct;

import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.IStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.impl.IStructWriter;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.lib.base.ValueList;
import eu.velvevo.orient.recordstruct.lib.link.ValueLinkPropsBsp;
import eu.velvevo.orient.recordstruct.link.ILink;
import eu.velvevo.orient.recordstruct.link.ISwitchLinkedManager;
import eu.velvevo.orient.utils.BufferRecordsToUpdate;
import eu.velvevo.wspodb.struct.IValueAct;

public class ValueLinkAct<P extends IValue<?>, BSP extends IValue<?>> extends ValueLinkPropsBsp<P, BSP> implements ILinkActAdapter {
  /**
   * Written ahead of the base link data; initFromStream skips it without checking its value.
   */
  protected static final byte VERS_SER_LINKACT = -128;

  /**
   * Bascule un lien act vers un nouveau linked. Si un lien vers ce linked existe déjà,
   * les rôles sont regroupés dans ce lien et le lien courant est supprimé.
   */
  public static final ISwitchLinkedManager SWITCH_LINKED_MGR = new ISwitchLinkedManager() {
    @Override
    public void switchLinked(ILink pLink, IRecordStruct<IValue<?>> pNewLinked, BufferRecordsToUpdate<IRecordStruct<IValue<?>>> pRecordsToUpdate, Object... pOptions) {
      // The link value must sit in a ValueList owned by the item, and that list is scanned for a
      // sibling that already points at the new record's identity.
      ValueLinkAct<?,?> vValueLink = (ValueLinkAct<?,?>) pLink.getLinkValueInLinker();
      ValueList<ValueLinkAct<?,?>> vItemLinks = (ValueList<ValueLinkAct<?,?>>) vValueLink.getOwner();
      ValueLinkAct<?,?> vLinkForNewLinked = null;
      ORID vNewLinkedRid = pNewLinked.getIdentity();
      for(ValueLinkAct<?,?> vValueLinkAct : vItemLinks) {
        if(vValueLinkAct.getLinkedId().equals(vNewLinkedRid)) {
          vLinkForNewLinked = vValueLinkAct;
          break;
        }
      }
      if(vLinkForNewLinked == null) {
        vValueLink.setLinked(pNewLinked); // Basculement sur le nouveau record
      } else {
        // Le linked existe déjà dans un autre lien, on regroupe les ActLinkRole dans ce lien et on supprime le link courant.
        vLinkForNewLinked.setActLinkRole((byte)(vValueLink.getActLinkRole() | vLinkForNewLinked.getActLinkRole()));
        vValueLink.removeValue(); // le link ValueLinkAct n'existe plus
      }
      pRecordsToUpdate.addRecord(vValueLink.getMainRecord(), BufferRecordsToUpdate.RecordOperation.save); // Le main record doit être sauvegardé
    }
  };

  /**
   * Rôle à l'état persisté, pour détecter les modifications de fActLinkRole.
   */
  protected byte fOriginalActLinkRole;
  /**
   * setActLinkRole marks the value dirty only when the role really changes.
   */
  protected byte fActLinkRole;
  protected boolean fRevLinkBroken; // Le lien n'a pas de lien retour sur le linked.
  /**
   * Null when the stream held an empty string, since initFromStream maps length 0 to null.
   */
  protected String fLinkedRefId;

  /**
   * Snapshot of the link before pending changes: stage and sorting date come from the task's
   * original values and the role from fOriginalActLinkRole, so it can be matched against the
   * persisted state.
   */
  protected class OriginalActLink extends OriginalLink implements ILinkActAdapter {
    protected OriginalActLink() {
      super();
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getAdapted(Class<T> pInterface) {
      if (pInterface == ILinkActAdapter.class) {
        return (T) this;
      }
      return null;
    }

    @Override
    public IAct.ActStage getActStage() {
      return getTask().getActStageOriginal();
    }

    @Override
    public long getActSortingDt() {
      return getTask().getActSortingDtOriginal();
    }

    @Override
    public byte getActLinkRole() {
      return fOriginalActLinkRole;
    }
  }

  /**
   * Lets isLinkValueBindedWith read the act data from any ILink; every other interface goes to the
   * base class.
   */
  @Override
  @SuppressWarnings("unchecked")
  public <I> I getAdapted(Class<I> pInterface) {
    if (pInterface == ILinkActAdapter.class) {
      return (I) this;
    }
    return super.getAdapted(pInterface);
  }

  /**
   * fOwner must be a ValueList whose owner is a ValueTask, otherwise the casts throw
   * ClassCastException.
   */
  protected IValueAct getTask() {
    return (ValueTask) ((ValueList<ValueLinkAct<?,?>>) fOwner).getOwner();
  }

  @Override
  public IAct.ActStage getActStage() {
    return getTask().getActStage();
  }

  @Override
  public long getActSortingDt() {
    return getTask().getActSortingDt();
  }

  @Override
  public byte getActLinkRole() {
    return fActLinkRole;
  }

  public void setActLinkRole(byte pActLinkRole) {
    if (fActLinkRole != pActLinkRole) {
      fActLinkRole = pActLinkRole;
      setDirty();
    }
  }

  public void setRevLinkBroken(boolean pRevLinkBroken) {
    if (fRevLinkBroken != pRevLinkBroken) {
      fRevLinkBroken = pRevLinkBroken;
      setDirty();
    }
  }

  public boolean isRevLinkBroken() {
    return fRevLinkBroken;
  }

  public String getLinkedRefId() {
    return fLinkedRefId;
  }

  /**
   * Marks dirty even when the id is unchanged, unlike the other setters.
   */
  public void setLinkedRefId(String pLinkedRefId) {
    fLinkedRefId = pLinkedRefId;
    setDirty();
  }

  /**
   * A link whose reverse link is broken counts as one-way.
   */
  @Override
  public boolean isBiDirectional() {
    return !fRevLinkBroken;
  }

  /**
   * Besides the base check, the other link must adapt to ILinkActAdapter and have the same stage,
   * sorting date and role; a link without that adapter never matches.
   */
  @Override
  public boolean isLinkValueBindedWith(ILink pLink) {
    if (!super.isLinkValueBindedWith(pLink)) {
      return false;
    }
    ILinkActAdapter vLinkAct = pLink.getAdapted(ILinkActAdapter.class);
    if (vLinkAct == null) {
      return false;
    }
    if (vLinkAct.getActStage() != getActStage()) {
      return false;
    }
    if (vLinkAct.getActSortingDt() != getActSortingDt()) {
      return false;
    }
    if (vLinkAct.getActLinkRole() != getActLinkRole()) {
      return false;
    }
    return true;
  }

  @Override
  public boolean equals(Object pObj) {
    if (!(pObj instanceof ValueLinkAct<?,?>)) {
      return false;
    }
    ValueLinkAct<?,?> vOther = (ValueLinkAct<?,?>) pObj;
    return isLinkValueBindedWith(vOther);
  }

  /**
   * True when the base reports a change or when the role, the task stage or the task sorting date
   * differ from their persisted originals.
   */
  @Override
  protected boolean isBspDirty() {
    if (super.isBspDirty()) {
      return true;
    }
    if (fOriginalActLinkRole != fActLinkRole) { // Il y a un changement dans cette structure en rapport avec les stamp
      return true;
    }
    IValueAct vTask = getTask();
    if (vTask.getActStageOriginal() != vTask.getActStage()) { // Il y a un changement dans cette structure en rapport avec les stamp
      return true;
    }
    if (vTask.getActSortingDtOriginal() != vTask.getActSortingDt()) { // Il y a un changement dans cette structure en rapport avec les stamp
      return true;
    }
    return false;
  }

  /**
   * Returns this when nothing changed, otherwise a snapshot built from the original values.
   */
  @Override
  protected ILink getOriginalLink() {
    if (isBspDirty()) {
      return new OriginalActLink();
    }
    return this;
  }

  /**
   * After the base copy, takes the source's reference id and its current role.
   */
  @Override
  public <RET extends IValue<ILink>> RET copyFrom(IValue<?> pFromValue, CopyObjective pObjective) {
    super.copyFrom(pFromValue, pObjective);
    ValueLinkAct<P,BSP> vFrom = (ValueLinkAct<P,BSP>) pFromValue;
    fLinkedRefId = vFrom.getLinkedRefId();
    fActLinkRole = vFrom.getActLinkRole();
    return (RET) this;
  }

  @Override
  protected void writeLink(IStructWriter pWriter) {
    pWriter.addAsByte(VERS_SER_LINKACT);
    super.writeLink(pWriter);
    pWriter.info("actRole");
    pWriter.addAsByte(fActLinkRole);
    pWriter.info("refId");
    pWriter.addAsString(fLinkedRefId);
  }

  /**
   * Reads in writeLink's order; the role just read also becomes the original, so a freshly loaded
   * link is not reported as bsp-dirty.
   */
  @Override
  public void initFromStream(IStruct<?> pStruct, StructReader pReader, int pLen, boolean pInitFromDb) {
    pReader.skipByte();// vVers
    super.initFromStream(pStruct, pReader, pLen, pInitFromDb);
    fActLinkRole = pReader.getAsByte();
    fOriginalActLinkRole = fActLinkRole;
    fLinkedRefId = pReader.getAsString();
    if (fLinkedRefId.length() == 0) {
      fLinkedRefId = null;
    }
  }

  /**
   * Only a dirty link does anything: once the base clears the flag, the current role becomes the
   * original, so the next isBspDirty sees no role change.
   */
  @Override
  protected void unsetDirty() {
    if (fDirty) {
      super.unsetDirty();
      fOriginalActLinkRole = fActLinkRole;
    }
  }
}
