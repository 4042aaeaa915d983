/*
 * Extends the OrientDB record transaction database so that structured records run persist
 * callbacks around save and delete, and nested begin/commit pairs share one optimistic transaction
 * counted by fTransactionStack. Only the outermost commit reaches storage. If that commit fails
 * with a retry exception and tasks were registered through addTransactionTask, the transaction is
 * reopened and those tasks are replayed. enforceRid writes placeholder records straight to
 * storage, and inside a transaction their ids are tracked so that a failed commit or a rollback
 * deletes them. Retained objects stay reachable until the transaction ends or the memory manager
 * frees them.
 */
package eu.velvevo.orient.engine;

import com.orientechnologies.common.concur.ONeedRetryException;
import com.orientechnologies.common.exception.OException;
import com.orientechnologies.common.profiler.OProfiler;
import com.orientechnologies.orient.core.db.ODatabase;
import com.orientechnologies.orient.core.db.ODatabaseComplex;
import com.orientechnologies.orient.core.db.raw.ODatabaseRaw;
import com.orientechnologies.orient.core.db.record.ODatabaseRecord;
import com.orientechnologies.orient.core.db.record.ODatabaseRecordTx;
import com.orientechnologies.orient.core.exception.ODatabaseException;
import com.orientechnologies.orient.core.id.ORID;
import com.orientechnologies.orient.core.id.ORecordId;
import com.orientechnologies.orient.core.record.ORecordInternal;
import com.orientechnologies.orient.core.tx.OTransaction;
import com.orientechnologies.orient.core.tx.OTransactionNoTx;
import com.orientechnologies.orient.core.tx.OTransactionOptimistic;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.mem.IMemoryOwner;
import eu.velvevo.commons.mem.MemoryMgr;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.commons.util.lang.TunneledException;
import eu.velvevo.orient.IDatabase;
import eu.velvevo.orient.IStorage;
import eu.velvevo.orient.manager.IDbManager;
import eu.velvevo.orient.manager.IStManager;
import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.impl.RecordStructImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

public class DatabaseStructTx extends ODatabaseRecordTx implements IDatabase, IMemoryOwner {

  /**
   * Keyed by identity, so equal but distinct objects are each retained.
   */
  protected class RetainedObjectMap extends IdentityHashMap<Object, Object> {
    @Override
    public void clear() {
      // Ne vide la map que si elle contient des objets
      if (size() > 0) {
        super.clear();
      }
    }
  }

  /**
   * Placeholder content that enforceRid writes to reserve a storage position for a record that has
   * not been saved yet.
   */
  protected final static byte[]             BYTES_NULL   = new byte[RecordStructImpl.sMinBytesLength];

  /**
   * Depth of begin() calls. commit() reaches storage only when this drops to 0, and rollback()
   * resets it to 0 whatever the depth.
   */
  protected int                             fTransactionStack;
  /**
   * Callables replayed when the outer commit must be retried. This is null until the first
   * addTransactionTask and is reset after every outer commit or rollback.
   */
  protected List<Callable<?>>               fTransactionTasks;

  protected Map<String, IDbManager>         fManagers    = null;

  /**
   * Placeholder ids created by enforceRid inside the current transaction, deleted again if that
   * transaction fails.
   */
  protected List<ORecordId>                 fCreatedRid  = new ArrayList<ORecordId>();

  protected IdentityHashMap<Object, Object> fRetainedObjects;

  /**
   * Holds 0 outside persist callbacks. A positive value is the depth of nested save/delete
   * callbacks. A negative value is the same depth after enforceTransaction() opened a transaction:
   * a nested save gives 2, enforcing gives -2, the inner end gives -1 and the outer end gives 0
   * and commits.
   */
  protected int                             fEnforceTransState;

  /**
   * Constructor of {@link DatabaseStructTx} database.
   *
   * @param iURL
   *          database URL
   */
  public DatabaseStructTx(String iURL) {
    super(iURL,  RecordStructImpl.RECORD_TYPE);
    fRetainedObjects = new RetainedObjectMap();
    fEnforceTransState = 0;
    // Registration lets the memory manager call freeMemory until close() unregisters it.
    MemoryMgr.registerMemoryOwner(this);
  }


  /**
   * The depth moves away from zero in whichever sign it already has, so the sign keeps recording
   * whether a transaction was forced.
   */
  public void setEnforceTransStateOnPersistStart() {
    if (fEnforceTransState >= 0) {
      fEnforceTransState++;
    } else {
      // a transaction was forced by enforceTransaction()
      fEnforceTransState--;
    }
  }

  /**
   * When a negative depth climbs back to 0, the outermost callback has ended, so the transaction
   * opened by enforceTransaction() is committed here, or rolled back when the persist failed and no
   * outer transaction holds it.
   */
  public void setEnforceTransStateOnPersistEnd(boolean pSucceeded) {
    if (fEnforceTransState < 0) {
      fEnforceTransState++;
      if (fEnforceTransState == 0) {
        // Transaction auto, end without tasks
        if (pSucceeded || fTransactionStack > 1) {
          commit();
        } else {
          rollback();
        }
      }
    } else {
      fEnforceTransState--;
    }
  }

  @Override
  public void enforceTransaction() {

    if (fEnforceTransState == 0) {
      throw new ScException("enforceTransaction() must never be called outside onPersisBefore process.");
    }

    // A negative state means the transaction is already forced, so repeated calls in the same
    // callback open only one transaction.
    if (fEnforceTransState > 0) {
      // Transaction auto, inject a begin to force orient to change transaction type from OTransactionNoTx to OTransactionOptimistic
      begin();
      fEnforceTransState = -fEnforceTransState;
    }
  }

  @Override
  public IRecordStruct<IValue<?>> newRecord(String pClusterName) {
    RecordStructImpl<IValue<?>> vNew = new RecordStructImpl<>();
    // Without a cluster name the record keeps its default cluster id, which enforceRid later maps
    // to the "default" cluster.
    if (pClusterName != null) {
      ((ORecordId) vNew.getIdentity()).clusterId = getStorage().getClusterIdByName(pClusterName);
    }
    return vNew;
  }

  @Override
  public <RET extends IValue<?>> RET loadValue(ORID pRid) {
    // Returns null both for a null rid and for a record that does not load.
    if (pRid == null) {
      return null;
    }
    @SuppressWarnings("unchecked")
    final IRecordStruct<IValue<?>> vRec = load(pRid);
    return vRec == null ? null : (RET) vRec.getValue();
  }

  @Override
  public boolean isInTransaction() {
    // Compares the exact class, so any other transaction implementation counts as being in a
    // transaction.
    return getTransaction().getClass() != OTransactionNoTx.class;
  }

  @Override
  @SuppressWarnings("unchecked")
  public <RET extends IDbManager> RET getManager(String pName) {
    IDbManager vMgr = fManagers == null ? null : fManagers.get(pName);
    if (vMgr == null) {
      // On a cache miss, the storage driver's manager of that name builds a manager for this
      // database.
      IStManager vStorMgr = getStorage().getDriver().getManager(pName);
      if (vStorMgr != null) {
        vMgr = vStorMgr.createDbManager(this);
        // A storage manager that returns itself is shared and not cached here, so each call asks
        // it again.
        if (vMgr != null && vMgr != vStorMgr) {
          if (fManagers == null) {
            fManagers = new HashMap<>();
          }
          fManagers.put(pName, vMgr);
        }
      }
    }
    return (RET) vMgr;
  }

  @Override
  @SuppressWarnings("unchecked")
  public <RET extends IDbManager> RET getManagerIfExist(String pName) {
    return fManagers == null ? null : (RET) fManagers.get(pName);
  }

  @Override
  public IStorage getStorage() {
    return (IStorage) super.getStorage();
  }

  @Override
  public ODatabaseRecord begin() {
    // Every call deepens the nesting, but only the first opens an OrientDB optimistic transaction,
    // so nested begins join it.
    fTransactionStack++;
    if (getTransaction().getClass() == OTransactionNoTx.class) {
      super.begin(OTransaction.TXTYPE.OPTIMISTIC);
    }
    return this;
  }

  @Override
  public ODatabaseRecord begin(OTransaction.TXTYPE pType) {
    // NOTX still counts as a nesting level so that the matching commit() stays balanced. Every
    // other type becomes optimistic.
    if (pType == OTransaction.TXTYPE.NOTX) {
      fTransactionStack++;
      return this;
    } else {
      return begin();
    }
  }

  @Override
  public ODatabaseRecord save(ORecordInternal<?> pRecord, String iClusterName, ODatabaseComplex.OPERATION_MODE iMode) {
    if (pRecord instanceof RecordStructImpl) {
      setCurrentDatabaseinThreadLocal();
      RecordStructImpl vRecord = (RecordStructImpl) pRecord;
      // Captured before the callbacks and the save run, so the after step matches the before step
      // even if those calls change the record's state.
      boolean vThisRecordDirty = vRecord.isThisRecordDirty();
      boolean vIsNew = pRecord.getIdentity().isNew();
      boolean vSucceeded = false;
      try {
        setEnforceTransStateOnPersistStart();
        if (vThisRecordDirty) {
          vRecord.onPersist(vIsNew ? IValue.PersistStep.beforeCreate : IValue.PersistStep.beforeUpdate);
        }
        // Sub-records are dispatched even when this record is clean, so changed children are still
        // saved.
        vRecord.dispatchSaveOnSubRecords();
        if (vThisRecordDirty) {
          getTransaction().saveRecord(pRecord, iClusterName, iMode);
        }
        vSucceeded = true;
      } finally {
        // Runs on failure as well, so the callback depth is unwound and a forced transaction is
        // committed or rolled back.
        setEnforceTransStateOnPersistEnd(vSucceeded);
      }
      // Reached only on success, after any forced transaction has ended, so after-callbacks never
      // see a failed save.
      vRecord.resetDirtySubRecords();
      if (vThisRecordDirty) {
        vRecord.onPersist(vIsNew ? IValue.PersistStep.afterCreate : IValue.PersistStep.afterUpdate);
      }
      return this;
    } else {
      // Unstructured record, old style API
      return super.save(pRecord, iClusterName, iMode);
    }
  }

  @Override
  public void keepRecordInTransaction(IRecordStruct<IValue<?>> pRef) {
    if (!isInTransaction()) {
      throw new OException("IDatabase.keepRecordInTransaction() can only be called in a transaction.");
    }
    // Only persistent records are added. Any reflection failure is rethrown as an unchecked
    // tunneled exception.
    if (pRef.getIdentity().isPersistent()) {
      try { // addRecord is private in OrientDB 1.0rc9
        java.lang.reflect.Method vAdd = OTransactionOptimistic.class.getDeclaredMethod("addRecord", ORecordInternal.class, byte.class, String.class);
        vAdd.setAccessible(true);
        vAdd.invoke(getTransaction(), pRef, (byte) 0, null);
      } catch (Exception e) {
        throw TunneledException.wrap(e);
      }
    }
  }

  @Override
  public ODatabaseRecord commit() {

    // An inner commit only decrements the depth and returns.
    if (--fTransactionStack <= 0) {
      // A negative depth means commit() had no matching begin() or followed a rollback(). It is
      // reset to 0 so a later begin() starts cleanly.
      if (fTransactionStack < 0) {
        fTransactionStack = 0;
        throw new OException("Commit() called without begin() or after a rollback() in an imbricated begin().");
      }
      try {
        super.commit();
      } catch (ONeedRetryException e) {
        // Une exception à réessayer
        if (fTransactionTasks != null) {
          OProfiler.getInstance().updateCounter("DatabaseStructTx.NeedRetryException.1", 1);
          LogMgr.publishException(e, "ONeedRetryException : will try again...", ILogMsg.LogType.Info);

          int vCounter = 0;
          // Every retry replays the tasks registered by the failed transaction, whether or not a
          // replay registers them again.
          List<Callable<?>> vTasks = fTransactionTasks;
          // RETRY
          for (;;) {

            // Each attempt first deletes the placeholders and retained objects left by the failed
            // attempt.
            rollbackCreatedRid();
            getRetainedObjects().clear();

            // DANS TOUS LES CAS ON INVALIDE LA TRANSACTION FALLIUE
            getTransaction().close();

            // Cleared so tasks registered during the replay start a new list. The replay itself
            // iterates the saved vTasks.
            fTransactionTasks = null;

            super.begin(OTransaction.TXTYPE.OPTIMISTIC);
            try {
              // Depth 1 keeps nested begin/commit pairs inside the tasks as inner levels and lets
              // addTransactionTask accept calls.
              fTransactionStack = 1;
              try {
                for (Callable<?> vTask : vTasks) {
                  vTask.call();
                }
                super.commit();
              } finally {
                fTransactionStack = 0;
              }
              break;
            } catch (ONeedRetryException ee) {
              vCounter++;
              OProfiler.getInstance().updateCounter("DatabaseStructTx.NeedRetryException." + vCounter, 1);

              // The tenth failed replay rethrows, so at most ten replays follow the first failure.
              if (vCounter < 10) {
                LogMgr.publishException(ee, "ONeedRetryException: will try again: " + vCounter, ILogMsg.LogType.Info);
                // et on repart dans la boucle
              } else {
                LogMgr.addMessage(ee, "ONeedRetryException: TOO MANY TRIES: " + vCounter);
                throw ee;
              }
            } catch (Exception ee) {
              rollbackCreatedRid();
              getRetainedObjects().clear();
              getTransaction().close();
              throw TunneledException.wrap(ee);
            }
          }

        } else {
          // Without tasks there is nothing to replay, so the retry exception is rethrown unwrapped
          // after cleanup.
          rollbackCreatedRid();
          getRetainedObjects().clear();
          throw e;
        }
      } catch (Exception e) {
        // DANS TOUS LES CAS ON INNVALIDE LA TRANSACTION FALLIUE
        rollbackCreatedRid();
        getRetainedObjects().clear();
        throw TunneledException.wrap(e);
      } finally {
        fTransactionTasks = null;
        // After a successful commit the placeholders belong to committed data and are no longer
        // tracked.
        fCreatedRid.clear();
        getTransaction().close();
      }

    }
    return this;
  }

  @Override
  public ODatabaseRecord rollback() {
    try {
      // Every nesting level is discarded at once. A later commit() from an outer level decrements
      // 0 to -1 and throws.
      fTransactionStack = 0;
      fTransactionTasks = null;
      rollbackCreatedRid();
      getRetainedObjects().clear();
      super.rollback();
    } finally {
      // DANS TOUS LES CAS ON INVALIDE LA TRANSACTION FALLIUE
      getTransaction().close();
    }
    return this;
  }

  public void executeCommit() {
    // Hands the current transaction straight to storage, bypassing depth counting, tasks and
    // retry.
    getStorage().commit(getTransaction());
  }

  @Override
  public void addTransactionTask(Callable<?> pTask) {
    // Tasks are accepted only while at least one begin() is pending.
    if (fTransactionStack == 0) {
      throw new OException("No transaction pending.");
    }
    if (fTransactionTasks == null) {
      fTransactionTasks = new ArrayList<>();
    }
    fTransactionTasks.add(pTask);
  }

  @Override
  public <DB extends ODatabase> DB open(String iUserName, String iUserPassword) {
    setCurrentDatabaseinThreadLocal();
    try {
      ((ODatabaseRaw) underlying).open(iUserName, iUserPassword);
      // On failure the database is closed. An OException is rethrown as is, and anything else is
      // wrapped.
      getLevel1Cache().startup();
    } catch (OException e) {
      close();
      throw e;
    } catch (Exception e) {
      close();
      throw new ODatabaseException("Can't open database", e);
    }
    return (DB) this;
  }

  @Override
  public void close() {
    super.close();
    MemoryMgr.unregisterMemoryOwner(this);
    getRetainedObjects().clear();
    // Cached managers are dropped, so they are created again after the database is reopened.
    fManagers = null;
  }

  @Override
  public <DB extends ODatabase> DB create() {
    setCurrentDatabaseinThreadLocal();
    try {
      ((ODatabaseRaw) underlying).create();
      getLevel1Cache().startup();
      getStorage().getConfiguration().update();
    } catch (Exception e) {
      throw new ODatabaseException("Can't create database", e);
    }
    return (DB) this;
  }

  @Override
  public ODatabaseRecord delete(ORecordInternal<?> pRecord) {
    if (pRecord instanceof RecordStructImpl) {
      boolean vSucceeded = false;
      try {
        setEnforceTransStateOnPersistStart();
        ((RecordStructImpl) pRecord).onPersist(IValue.PersistStep.beforeDelete);
        // A new record runs both delete callbacks but has nothing to remove from storage.
        if (!pRecord.getIdentity().isNew()) {
          super.delete(pRecord);
        }
        vSucceeded = true;
      } finally {
        setEnforceTransStateOnPersistEnd(vSucceeded);
      }
      ((RecordStructImpl) pRecord).onPersist(IValue.PersistStep.afterDelete);
    } else {
      if (!pRecord.getIdentity().isNew()) {
        super.delete(pRecord);
      }
    }
    return this;
  }

  @Override
  public ORID enforceRid(IRecordStruct<? extends IValue<?>> pRecord) {
    ORecordId vId = (ORecordId) pRecord.getIdentity();
    // A new record gets a real position at once by writing a placeholder directly to storage,
    // ahead of its own save.
    if (vId.isNew()) {
      pRecord.onBeforeIdentityChanged(vId);
      int vClusterId = vId.getClusterId();
      // A cluster id of 0 or below falls back to the "default" cluster.
      if (vClusterId <= 0) {
        vClusterId = getStorage().getClusterIdByName("default");
      }
      pRecord.setIdentity(vClusterId, -1);
      long vPos = getStorage().createRecord(vId, BYTES_NULL, RecordStructImpl.RECORD_TYPE, 0, null);
      pRecord.setIdentity(vClusterId, vPos);
      pRecord.onAfterIdentityChanged(pRecord);
      // Placeholders created outside a transaction are not tracked and are never deleted
      // automatically.
      if (isInTransaction()) {
        fCreatedRid.add(vId);
      }
    }
    return vId;
  }

  @Override
  public ORID enforceRid(IRecordStruct<? extends IValue<?>> pRecord, String pClusterName) {
    ORecordId vId = (ORecordId) pRecord.getIdentity();
    if (vId.isNew()) {
      pRecord.onBeforeIdentityChanged(vId);
      // Unlike the other overload, the named cluster is used as is, with no fallback.
      int vClusterId = getStorage().getClusterIdByName(pClusterName);
      pRecord.setIdentity(vClusterId, -1);
      long vPos = getStorage().createRecord(vId, BYTES_NULL, RecordStructImpl.RECORD_TYPE, 0, null);
      pRecord.setIdentity(vClusterId, vPos);
      pRecord.onAfterIdentityChanged(pRecord);
      if (isInTransaction()) {
        fCreatedRid.add(vId);
      }
    }
    return vId;
  }

  @Override
  public IdentityHashMap<Object, Object> getRetainedObjects() {
    return fRetainedObjects;
  }

  @Override
  public long freeMemory(int pPriority) throws Exception {
    IdentityHashMap vPreviousMap = fRetainedObjects;
    // Above 12 entries the map is swapped for a new one so the collector can reclaim its objects.
    // The result estimates 512 bytes each, so 20 entries report 10240. At 12 or fewer, nothing is
    // freed and 0 is returned.
    if (vPreviousMap.size() > 12) {
      // Réinitialisation de la liste protégeant les objets en cache contre le garbage collector
      fRetainedObjects = new RetainedObjectMap();
      return vPreviousMap.size() * 512;
    } else {
      return 0;
    }
  }

  protected void rollbackCreatedRid() {
    // A failed deletion is logged and skipped so the remaining ids are still deleted. The list is
    // emptied afterwards either way.
    for (ORecordId vRid : fCreatedRid) {
      try {
        getStorage().deleteRecord(vRid, -1, 0, null);
      } catch (Exception e) {
        // Sur erreur on skip juste le rid
        LogMgr.publishException(e);
      }
    }
    fCreatedRid.clear();
  }

}
