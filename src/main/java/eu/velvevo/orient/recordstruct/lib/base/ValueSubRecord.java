/*
 * Holds a link to a separate record through a RID value, and loads, creates, saves or deletes that
 * record as needed. getPojo returns the cached record, or loads it when the RID is valid, or else
 * creates a new one; in both later cases it sets this value as the record's owner. writeValue
 * saves a new sub-record first so the RID it writes refers to a stored record.
 * onSubrecordRidChanged copies a changed identity into the RID. Removing this value deletes the
 * sub-record during persistence.
 */
package eu.velvevo.orient.recordstruct.lib.base;

import com.orientechnologies.orient.core.id.ORID;

import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueOwner;
import eu.velvevo.orient.recordstruct.IValueSubRecord;
import eu.velvevo.orient.recordstruct.IValueVisitor;
import eu.velvevo.orient.recordstruct.impl.IStructWriter;
import eu.velvevo.orient.recordstruct.types.TypesBase;
import eu.velvevo.orient.recordstruct.value.ValueUpdatableAbstract;

/**
 * Value having a separate RecordStruct as pojo
 */
public class ValueSubRecord extends ValueUpdatableAbstract<IRecordStruct<IValue<?>>> implements IValueSubRecord {

  /**
   * The stored link; only this RID is written to the stream.
   */
  protected ValueRID                fRid;

  /**
   * The record in memory, null until getPojo runs or a move hands one over.
   */
  protected IRecordStruct<IValue<?>> fSubRecord;

  public ValueSubRecord(IValueOwner pOwner) {
    super(pOwner);
    fRid = new ValueRID();
  }

  public ValueSubRecord(ORID pPojo, IValueOwner pOwner) {
    super(pOwner);
    fRid = pPojo != null ? new ValueRID(pPojo) : new ValueRID();
  }

  protected ValueSubRecord(ValueRID pValue, IValueOwner pOwner) {
    super(pOwner, false);
    fRid = pValue;
  }

  @Override
  public StructSubRecord getStruct() {
    return TypesBase.SUBRECORD;
  }

  @Override
  public IRecordStruct<IValue<?>> getPojo() {
    if (fSubRecord != null) {
      return fSubRecord;
    } else if (fRid.isValid()) {
      fSubRecord = (IRecordStruct<IValue<?>>) getDb().load(fRid.getPojo());
      ((IRecordStruct.IRecordStructInternal) fSubRecord).setValueOwner(this);
    } else {
      fSubRecord = (IRecordStruct<IValue<?>>) getDb().newInstance();
      ((IRecordStruct.IRecordStructInternal) fSubRecord).setValueOwner(this);
    }
    return fSubRecord;
  }

  public boolean isSubRecordDirty() {
    return fSubRecord != null && fSubRecord.isDirty();
  }

  @Override
  public void onPersist(PersistStep pStep, IRecordStruct<?> pRecord, boolean pRemovedValue) {
    // After a save only the dirty flag is cleared.
    if (pStep.isAfterSave()) {
      unsetDirty();
      return;
    }
    // Deletion happens only for a record with a valid RID; getPojo loads it if needed. The cache
    // is then dropped and clusterPosition is set to -1.
    if (pRemovedValue && fRid.isValid()) {
      getDb().delete(getPojo());
      fSubRecord = null;
      fRid.clusterPosition = -1;
    }
  }

  @Override
  public void onSubrecordRidChanged(IRecordStruct<IValue<?>> pRecord) {
    // Identity changes from any record other than the cached one are ignored.
    if (pRecord == fSubRecord) {
      fRid.copyFrom(pRecord.getIdentity());
      setDirty();
    }
  }

  @Override
  public <RET extends IValue<IRecordStruct<IValue<?>>>> RET copyFrom(IValue<?> pFromValue, CopyObjective pObjective) {
    ValueSubRecord vFrom = (ValueSubRecord) pFromValue;
    // A move takes over the RID and any loaded record and resets the source, so only one value
    // owns the record. Any other objective copies the source record's content into this value's
    // own record.
    if (pObjective == CopyObjective.forMove) {
      fRid = (ValueRID) vFrom.fRid.copy(this, CopyObjective.forMove);
      vFrom.fRid.reset();
      if (vFrom.fSubRecord != null) {
        fSubRecord = vFrom.fSubRecord;
        ((IRecordStruct.IRecordStructInternal) fSubRecord).setValueOwner(this);
        vFrom.fSubRecord = null;
      }

    } else {
      getPojo().setValue(vFrom.getPojo().getValue().copy(getPojo(), CopyObjective.forDuplicate));
    }
    return (RET) this;
  }

  @Override
  public IValueVisitor.Result accept(IValueVisitor pVisitor) {
    IValueVisitor.Result vResult = pVisitor.visitValue(this);
    if (vResult == IValueVisitor.Result.gotoNext) {
      vResult = getPojo().getValue().accept(pVisitor);
    }
    return vResult.returnResult();
  }

  @Override
  public void onEvent(String pEvent, boolean pForceUnmarshall, boolean pDispatchInSubRecord, Object pParams) {
    if (fSubRecord == null && !pForceUnmarshall) { // Subrecord pas chargé => pas de disptach, sauf si forcé
      return;
    }
    if (pDispatchInSubRecord) {
      ((IRecordStruct.IRecordStructInternal) getPojo()).onEvent(pEvent, pForceUnmarshall, pDispatchInSubRecord, pParams);
    }
  }

  @Override
  public void onSubRecordDirty() {
    ((IRecordStruct.IRecordStructInternal) getRecord()).addSubRecordDirty(this);
  }

  @Override
  public void saveSubRecord() {
    // Only a loaded and dirty sub-record is saved.
    if (fSubRecord != null && fSubRecord.isDirty()) {
      fSubRecord.save();
    }
  }

  @Override
  public void writeValue(IStructWriter pWriter) {
    // Un subrecord doit toujours être sauvegardé AVANT le value units.
    pWriter.startValue(getStruct(), 0);
    // A new RID makes getPojo create or return the record, which is saved so its identity can be
    // copied into the RID before writing.
    if (fRid.isNew()) {
      getPojo().save();
      fRid.copyFrom(fSubRecord.getIdentity());
    }
    fRid.writeValue(pWriter);
    pWriter.endValue(getStruct());
  }
}
