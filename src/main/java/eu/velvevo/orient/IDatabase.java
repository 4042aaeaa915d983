/*
 * Declares the database handle the struct layer works with. On top of the Orient record database,
 * it adds creating and loading struct records and checking or enforcing a transaction. It also
 * attaches tasks and kept records to the transaction, looks up managers by name, assigns rids,
 * optionally in a named cluster, and gives access to its storage and retained objects.
 */
package eu.velvevo.orient;

import com.orientechnologies.orient.core.db.record.ODatabaseRecord;
import com.orientechnologies.orient.core.id.ORID;

import eu.velvevo.orient.manager.IDbManager;
import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.IValue;

import java.util.IdentityHashMap;
import java.util.concurrent.Callable;

/**
 * Database handle for struct records, with nested transactions and per-database managers.
 */
public interface IDatabase extends ODatabaseRecord {

  void enforceTransaction();

  IRecordStruct<IValue<?>> newRecord(String pClusterName);

  <RET extends IValue<?>> RET loadValue(ORID pRid);

  boolean isInTransaction();

  <RET extends IDbManager> RET getManager(String pName);

  <RET extends IDbManager> RET getManagerIfExist(String pName);

  IStorage getStorage();

  void keepRecordInTransaction(IRecordStruct<IValue<?>> pRef);

  void addTransactionTask(Callable<?> pTask);

  ORID enforceRid(IRecordStruct<? extends IValue<?>> pRecord);

  ORID enforceRid(IRecordStruct<? extends IValue<?>> pRecord, String pClusterName);

  IdentityHashMap<Object, Object> getRetainedObjects();
}
