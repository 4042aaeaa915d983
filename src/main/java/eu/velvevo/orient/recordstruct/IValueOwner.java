package eu.velvevo.orient.recordstruct;

import com.orientechnologies.orient.core.record.ORecord;

import eu.velvevo.orient.IDatabase;
import eu.velvevo.orient.IDbDriver;

/**
 * Owner of values: a record or a value holding sub-values. Gives the context (db, record) and
 * receives the dirty state and the events of its owned values.
 */
public interface IValueOwner {

  public IDbDriver getDriver();

  public IDatabase getDb();

  /**
   * Record holding the owned value (a sub-record for values stored in a separate record). Same
   * signature as OIdentifiable.getRecord, which IRecordStruct also inherits.
   */
  public <RET extends ORecord<?>> RET getRecord();

  /** Top-level record. */
  public IRecordStruct<IValue<?>> getMainRecord();

  /** Event sent by an owned value to its owner, e.g. "removeThisValue". */
  public Object onOwnedValueEvent(String pEvent, IValue pOwnedValue, Object pParams);

  public <RET> RET setDirty();
}
