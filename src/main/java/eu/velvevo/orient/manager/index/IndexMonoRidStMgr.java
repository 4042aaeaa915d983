package eu.velvevo.orient.manager.index;

import com.orientechnologies.orient.core.id.ORID;
import com.orientechnologies.orient.core.tx.OTransaction;

import eu.velvevo.orient.IDatabase;
import eu.velvevo.orient.IDbDriver;
import eu.velvevo.orient.IStorageTxListener;
import eu.velvevo.orient.manager.IDbManager;

/**
 * Storage part of a one-record-per-key index; buffered writes of a database are applied at its storage commit.
 */
public class IndexMonoRidStMgr<K> extends IndexStMgrAbstract<K, ORID> implements IStorageTxListener {

  public IndexMonoRidStMgr(String pIndexName, IDbDriver pDbDriver) {
    super(pIndexName, pDbDriver);
    fDbDriver.registerStorageTxListener(this);
  }

  @Override
  public IDbManager createDbManager(IDatabase pDb) {
    return new IndexMonoRidDbMgr<K>(this, pDb);
  }

  @Override
  public void onStartStorageCommit(OTransaction pTx) {
  }

  @Override
  public void onEndStorageCommit(OTransaction pTx) {
    // Only a database that already made its manager may hold buffered entries.
    IndexMonoRidDbMgr<K> vDbMgr = ((IDatabase) pTx.getDatabase()).getManagerIfExist(getName());
    if (vDbMgr != null) vDbMgr.onTxCommit();
  }
}
