/*
 * Base for structs whose values can be mirrored in a named index manager of the record's database.
 * Each entry is keyed by the value's pojo or by the value itself and points to the main record's
 * id. onTrigger keeps the index in step as values are saved or removed, rebuildValue refills it
 * during a rebuild pass, and checkValue reports missing or wrong entries. Nothing is indexed until
 * setIndex supplies a name.
 */
package eu.velvevo.orient.recordstruct.struct;

import com.orientechnologies.orient.core.id.ORID;

import eu.velvevo.orient.manager.IDbManager;
import eu.velvevo.orient.manager.index.IIndexMonoDbMgr;
import eu.velvevo.orient.manager.index.IIndexMultiDbMgr;
import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.tools.check.CheckDb;
import eu.velvevo.orient.tools.check.ICheckValueAdapter;
import eu.velvevo.orient.tools.rebuild.IRebuildValueAdapter;
import eu.velvevo.orient.tools.rebuild.Rebuild;

public abstract class StructIndexableAbstract<T extends IValue> extends StructAbstract<T> implements IRebuildValueAdapter, ICheckValueAdapter {

  /**
   * Null means no index; fIndexPojo chooses the pojo instead of the value object as the key.
   */
  protected String  fIndexName;
  protected boolean fIndexPojo;

  public StructIndexableAbstract(ExtendedStructId pExtendedId, int pPredefinedLength, String pName) {
    super(pExtendedId, pPredefinedLength, pName);
  }

  public StructIndexableAbstract(int pCoreStructId, int pPredefinedLength, String pName) {
    super(pCoreStructId, pPredefinedLength, pName);
  }
  
  /**
   * RET is inferred from the caller's assignment, so the cast is unchecked and a mismatched target
   * type fails with ClassCastException at the caller.
   */
  @SuppressWarnings("rawtypes")
  protected <RET extends StructIndexableAbstract> RET setIndex(String pIndexName, boolean pIndexPojo) {
    fIndexName = pIndexName;
    fIndexPojo = pIndexPojo;
    return (RET)this;
  }

  /**
   * Indexes the values of this struct by their pojo in the given index.
   * @param pIndexName
   * @return this after the setting.
   */
  @SuppressWarnings("rawtypes")
  public <RET extends StructIndexableAbstract> RET setIndex(String pIndexName) {
    setIndex(pIndexName, true);
    return (RET)this;
  }
  
  /**
   * Does nothing on before-save steps. Mono managers get a remove by key or a put of key to id,
   * multi managers get a remove or add of the key and id pair, and other manager types are
   * ignored. A kept value is written only if isNewValue accepts it, with the id obtained through
   * enforceRid.
   */
  public void onTrigger(T pValue, IValue.PersistStep pType, IRecordStruct<?> pRecord, boolean pRemovedValue) {
    if (fIndexName == null || pType.isBeforeSave())
      return;
    IDbManager vIndexMgr = pRecord.getDb().getManager(fIndexName);
    if (vIndexMgr instanceof IIndexMonoDbMgr) {
      IIndexMonoDbMgr vIndex = (IIndexMonoDbMgr)vIndexMgr; 
      if (pRemovedValue) {
        vIndex.remove(fIndexPojo ? pValue.getPojo() : pValue);
      }
      else {
        if (isNewValue(pValue))
          vIndex.put(fIndexPojo ? pValue.getPojo() : pValue,pRecord.getDb().enforceRid(pRecord.getMainRecord()));
      }
    }
    else if (vIndexMgr instanceof IIndexMultiDbMgr) {
      IIndexMultiDbMgr vIndex = (IIndexMultiDbMgr)vIndexMgr; 
      if (pRemovedValue) {
        vIndex.remove(fIndexPojo ? pValue.getPojo() : pValue,pRecord.getDb().enforceRid(pRecord.getMainRecord()));
      }
      else {
        if (isNewValue(pValue))
          vIndex.add(fIndexPojo ? pValue.getPojo() : pValue,pRecord.getDb().enforceRid(pRecord.getMainRecord()));
      }
    }
  }

  /**
   * Decides whether a value that is kept must be written to the index on a trigger; values it
   * rejects leave the index unchanged.
   */
  protected abstract boolean isNewValue(T pValue);

  /**
   * Acts only in the rebuildValues stage and writes every value without the isNewValue test, using
   * the main record's current identity.
   */
  @Override
  public void rebuildValue(Rebuild pRebuildProcess, IValue<?> pValue) {
    if (fIndexName == null)
      return;
    if (pRebuildProcess.getCurrentStage() == Rebuild.RebuildStage.rebuildValues) {
      IRecordStruct<IValue<?>> vRecord = pRebuildProcess.getCurrentRecord();
      IDbManager vIndexMgr = vRecord.getDb().getManager(fIndexName);
      if (vIndexMgr instanceof IIndexMonoDbMgr)
        ((IIndexMonoDbMgr)vIndexMgr).put(fIndexPojo ? pValue.getPojo() : pValue,vRecord.getMainRecord().getIdentity());
      else if (vIndexMgr instanceof IIndexMultiDbMgr)
        ((IIndexMultiDbMgr)vIndexMgr).add(fIndexPojo ? pValue.getPojo() : pValue,vRecord.getMainRecord().getIdentity());
    }
  }

  /**
   * For a mono index, a null lookup appends a missing-entry line and a different id appends a
   * wrong-entry line, each ending in a newline.
   */
  @Override
  public void checkValue(CheckDb pCheckProcess, IValue<?> pValue, StringBuilder pResults) {
    if (fIndexName == null)
      return;
    IRecordStruct<IValue<?>> vRecord = pCheckProcess.getCurrentRecord();
    IDbManager vIndexMgr = vRecord.getDb().getManager(fIndexName);
    if (vIndexMgr instanceof IIndexMonoDbMgr) {
      Object vKey = fIndexPojo ? pValue.getPojo() : pValue;
      ORID vCorrectRid = vRecord.getMainRecord().getIdentity();
      ORID vIndexRid = (ORID)((IIndexMonoDbMgr)vIndexMgr).get(fIndexPojo ? pValue.getPojo() : pValue);
      if (vIndexRid == null)
        pResults.append("Missing entry in index '"+fIndexName+"' for key '"+vKey+"'. Value should be '"+vCorrectRid+"'.\n");
      else if (!vIndexRid.equals(vCorrectRid))
        pResults.append("Wrong entry in index '"+fIndexName+"' for key '"+vKey+"'. Value should be '"+vCorrectRid+"' but is '"+vIndexRid+"'.\n");
    }
    else if (vIndexMgr instanceof IIndexMultiDbMgr) {
      
    }
  }
}
