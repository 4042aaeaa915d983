package eu.velvevo.wspodb.struct.lib;

import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.IStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueInitable;
import eu.velvevo.orient.recordstruct.impl.IStructWriter;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.value.ValueUpdatableAbstract;
import eu.velvevo.wspodb.config.WspOdbTypes;
import eu.velvevo.wspodb.manager.scid.ScIdFactoryMgr;

/**
 * ScId of a content, created on demand by the "ScIdFactory" manager and indexed (ScIdIndex) to the
 * record holding it.
 */
public class ValueScId extends ValueUpdatableAbstract<String> implements IValueInitable {

  protected String fScId;
  /** True while the id is not yet in the index. */
  protected boolean fIsNew;

  @Override
  public StructScId getStruct() {
    return WspOdbTypes.SCID;
  }

  @Override
  public String getPojo() {
    return fScId;
  }

  public String getScIdIfExist() {
    return fScId;
  }

  /** The id, created if none. */
  public String getScId() {
    if (fScId == null) {
      fScId = ((ScIdFactoryMgr) getDb().getManager("ScIdFactory")).newScId();
      fIsNew = true;
      setDirty();
    }
    return fScId;
  }

  @Override
  public void onPersist(PersistStep pStep, IRecordStruct<?> pRecord, boolean pRemovedValue) {
    if (fScId != null) {
      getStruct().onTrigger(this, pStep, pRecord, pRemovedValue);
      if (pStep.isAfterSave())
        fIsNew = false;
    }
    super.onPersist(pStep, pRecord, pRemovedValue);
  }

  /** A copy for a move keeps the id (indexed again), a duplicate has none. */
  @SuppressWarnings("unchecked")
  @Override
  public <RET extends IValue<String>> RET copyFrom(IValue<?> pFromValue, CopyObjective pObjective) {
    if (pObjective == CopyObjective.forMove) {
      fScId = ((ValueScId) pFromValue).fScId;
      fIsNew = fScId != null;
      setDirty();
    }
    return (RET) this;
  }

  @Override
  public void writeValue(IStructWriter pWriter) {
    pWriter.startValue(getStruct(), 64);
    pWriter.addAsString(fScId);
    pWriter.endValue(getStruct());
  }

  @Override
  public void initFromStream(IStruct<?> pStruct, StructReader pReader, int pLen, boolean pInitFromDb) {
    fScId = pReader.getAsString();
    if (fScId.isEmpty())
      fScId = null;
    fDirty = !pInitFromDb;
  }

  @Override
  public void initFromPojo(IStruct<?> pStruct, Object pPojo) {
    if (pPojo != null) {
      fScId = pPojo.toString();
      fIsNew = true;
    }
  }
}
