/*
 * Collects records with a pending operation, keyed by record identity, then applies them to the
 * database in one pass. Callers fetch through getRecordOrLoad or register through addRecord, which
 * merges operations so that a save or delete is never downgraded. executeUpdates then saves or
 * deletes each flagged record and leaves every entry in the buffer.
 */
package eu.velvevo.orient.utils;

import com.orientechnologies.orient.core.db.record.OIdentifiable;
import com.orientechnologies.orient.core.id.ORID;
import com.orientechnologies.orient.core.record.ORecordInternal;

import eu.velvevo.orient.IDatabase;

import java.util.Map;

public class BufferRecordsToUpdate<R extends ORecordInternal<?>> {

  public static enum RecordOperation {
    none, save, delete
  };

  protected class Buffer extends RecordableHashMap<R, RecordOperation> {

    public R getRecord(OIdentifiable pRid) {
      RecordableHashMap.Entry<R, RecordOperation> vEntry = getEntry(pRid);
      if(vEntry == null) return null;
      return vEntry.getKey();
    }
  }

  protected IDatabase fDb;
  protected Buffer fBuffer = new Buffer();

  public R getRecord(OIdentifiable pRid) {
    return fBuffer.getRecord(pRid);
  }

  public BufferRecordsToUpdate(IDatabase pDb) {
    fDb = pDb;
  }

  public R getRecord(ORID pRid) {
    return fBuffer.getRecord(pRid);
  }

  public R getRecordOrLoad(ORID pRid) {
    R vRec = fBuffer.getRecord(pRid);
    if(vRec != null) return vRec;
    vRec = fDb.load(pRid);
    // A null load is not cached, so a later call asks the database again. Loaded records start as
    // none so that a later addRecord can upgrade them.
    if(vRec != null) fBuffer.put(vRec, RecordOperation.none);
    return vRec;
  }

  public void addRecord(R pRecord, RecordOperation pOp) {
    // Merge rule, traced: save then none stays save; delete then save or none stays delete; none
    // then delete becomes delete.
    RecordOperation vPreviousOp = fBuffer.put(pRecord, pOp);
    if(vPreviousOp != null) {
      switch(vPreviousOp) {
        case save:
          if(pOp == RecordOperation.none) fBuffer.put(pRecord, RecordOperation.save);
          break;
        case delete:
          if(pOp != RecordOperation.delete) fBuffer.put(pRecord, RecordOperation.delete);
          break;
      }
    }
  }

  public void executeUpdates() {
    for(Map.Entry<R, RecordOperation> vEntry : fBuffer.entrySet()) {
      switch(vEntry.getValue()) {
        case save:
          this.fDb.save(vEntry.getKey());
          continue;
        case delete:
          this.fDb.delete(vEntry.getKey());
          continue;
      }
    }
  }

}
