/*
 * Local storage that keeps a link to its driver, stores string properties in the storage
 * configuration, and runs the driver's storage transaction listeners around each commit. setDriver
 * must be called before any commit; acquireDatabase calls it right after loading the storage.
 */
package eu.velvevo.orient.engine;

import com.orientechnologies.common.exception.OException;
import com.orientechnologies.common.log.OLogManager;
import com.orientechnologies.orient.core.config.OGlobalConfiguration;
import com.orientechnologies.orient.core.config.OStorageEntryConfiguration;
import com.orientechnologies.orient.core.storage.impl.local.OStorageLocal;
import com.orientechnologies.orient.core.tx.OTransaction;

import eu.velvevo.orient.IDbDriver;
import eu.velvevo.orient.IStorage;
import eu.velvevo.orient.IStorageTxListener;

import java.io.IOException;
import java.util.List;

public class StorageLocalSc extends OStorageLocal implements IStorage {

  protected DbDriver fDriver;

  public StorageLocalSc(String pName, String pFilePath, String pMode) throws IOException {
    super(pName, pFilePath, pMode);
  }

  @Override
  public IDbDriver getDriver() {
    return fDriver;
  }

  @Override
  public void setDriver(IDbDriver pDriver) {
    fDriver = (DbDriver) pDriver;
  }

  @Override
  public String getProperty(String pKey) {
    // Scans the list under its own lock and returns the first entry whose name matches, or null if
    // there is none.
    List<OStorageEntryConfiguration> vProps = getConfiguration().properties;
    synchronized (vProps) {
      for (int i = 0; i < vProps.size(); i++) {
        OStorageEntryConfiguration vProp = vProps.get(i);
        if (vProp.name.equals(pKey)) {
          return vProp.value;
        }
      }
    }
    return null;
  }

  @Override
  public void setProperty(String pKey, String pValue) {
    List<OStorageEntryConfiguration> vProps = getConfiguration().properties;
    // Changes an existing entry in place or appends a new one, and persists the configuration
    // while still holding the list lock.
    synchronized (vProps) {
      for (int i = 0; i < vProps.size(); i++) {
        OStorageEntryConfiguration vProp = vProps.get(i);
        if (vProp.name.equals(pKey)) {
          vProp.value = pValue;
          getConfiguration().update();
          return;
        }
      }
      vProps.add(new OStorageEntryConfiguration(pKey, pValue));
      getConfiguration().update();
    }
  }

  @Override
  public void commit(OTransaction pTx) {
    // Listeners and record writes run under the exclusive storage lock. An exception from either
    // rolls the transaction back and is rethrown, with IOException wrapped in OException. The log
    // entries are cleared in both cases. fDriver must already be set.
    lock.acquireExclusiveLock();
    try {
      try {
        // This is the driver's own list, locked on the same monitor as registration, so it cannot
        // change during the loop. A listener exception is not caught per listener: it aborts and
        // rolls back the commit.
        List<IStorageTxListener> vTxListeners = fDriver.fStorageTxListeners;
        synchronized (vTxListeners) {
          for (int i = 0; i < vTxListeners.size(); i++) {
            vTxListeners.get(i).onStartStorageCommit(pTx);
          }
        }
        getTxManager().commitAllPendingRecords(pTx);
        synchronized (vTxListeners) {
          for (int i = 0; i < vTxListeners.size(); i++) {
            vTxListeners.get(i).onEndStorageCommit(pTx);
          }
        }
        // The version is incremented only after the records are written and both listener passes
        // succeed.
        incrementVersion();
      } catch (RuntimeException e) {
        rollback(pTx);
        throw e;
      } catch (IOException e) {
        rollback(pTx);
        throw new OException(e);

      } finally {
        // Runs after a rollback too, whenever the global setting asks for a sync.
        if (OGlobalConfiguration.TX_COMMIT_SYNCH.getValueAsBoolean())
          synch();

        try {
          // The commit has succeeded or been rolled back at this point, so a failure here is only
          // logged.
          getTxManager().clearLogEntries(pTx);
        } catch (Exception e) {
          OLogManager.instance().error(this, "clearLogEntries failed...", e);
        }
      }

    } finally {
      lock.releaseExclusiveLock();
    }
  }
}
