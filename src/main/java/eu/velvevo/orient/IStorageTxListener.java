package eu.velvevo.orient;

import com.orientechnologies.orient.core.tx.OTransaction;

/**
 * Told at the start and the end of each storage commit, under the storage exclusive lock.
 */
public interface IStorageTxListener {

  void onStartStorageCommit(OTransaction pTx);

  void onEndStorageCommit(OTransaction pTx);
}
