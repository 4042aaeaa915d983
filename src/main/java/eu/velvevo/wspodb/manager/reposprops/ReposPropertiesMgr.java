/*
 * Manages one singleton record, registered as reposProperties, whose value is a dictionary of
 * repository properties.
 */
package eu.velvevo.wspodb.manager.reposprops;

import eu.velvevo.orient.IDatabase;
import eu.velvevo.orient.engine.DbDriver;
import eu.velvevo.orient.manager.singleton.SingletonMgr;
import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.lib.base.ValueDictionary;

/**
 * Manager of the singleton record holding the properties of the repository, a dictionary.
 */
public class ReposPropertiesMgr extends SingletonMgr {

  public ReposPropertiesMgr(DbDriver pDbDriver) {
    super("reposProperties", pDbDriver);
  }

  @Override
  protected IRecordStruct<IValue<?>> createSingleton(IDatabase pDb) {
    // The base record is built first. Its value is then set to an empty dictionary owned by that
    // record, so a newly created singleton is ready to hold properties.
    IRecordStruct<IValue<?>> vRecord = super.createSingleton(pDb);
    vRecord.setValue(new ValueDictionary<>(vRecord));
    return vRecord;
  }
}
