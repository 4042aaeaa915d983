/*
 * Lends transactional database handles for one database URL from a pool, and before lending the
 * first one it loads the shared storage and brings its stored version number up to a target.
 * acquireDatabase either takes an idle handle off the end of the pool list or creates or opens a
 * new one. Closing a lent handle goes through release, which keeps it only if the pool has room
 * and the handle still uses the current storage, then restores the thread's previous current
 * database. A handle bound to the thread by openThreadLocalDatabase must be unbound with
 * closeThreadLocalDatabase. setTargetDbVersion and migrations must be set before the storage is
 * first loaded.
 */
package eu.velvevo.orient.engine;

import com.orientechnologies.orient.core.Orient;
import com.orientechnologies.orient.core.config.OGlobalConfiguration;
import com.orientechnologies.orient.core.db.ODatabase;
import com.orientechnologies.orient.core.db.ODatabaseListener;
import com.orientechnologies.orient.core.db.ODatabasePooled;
import com.orientechnologies.orient.core.db.ODatabaseRecordThreadLocal;
import com.orientechnologies.orient.core.db.record.ODatabaseRecord;
import com.orientechnologies.orient.core.record.ORecord;
import com.orientechnologies.orient.core.record.ORecordFactoryManager;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.commons.util.lang.TunneledException;
import eu.velvevo.orient.IDatabase;
import eu.velvevo.orient.IDbDriver;
import eu.velvevo.orient.IDbLifeCycleListener;
import eu.velvevo.orient.IDbMigrationDef;
import eu.velvevo.orient.IDbMigrationListener;
import eu.velvevo.orient.IDbMigrationTask;
import eu.velvevo.orient.IStorage;
import eu.velvevo.orient.IStorageTxListener;
import eu.velvevo.orient.manager.IStManager;
import eu.velvevo.orient.recordstruct.impl.RecordStructImpl;
import eu.velvevo.orient.recordstruct.struct.StructProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DbDriver implements IDbDriver {
  static {
    // Runs once when the class loads, so the engine and the struct record type are registered with
    // the global Orient instance before any driver loads storage.
    Orient.instance().registerEngine(new EngineLocalSc());
    Orient.instance().getRecordFactoryManager().declareRecordType(RecordStructImpl.RECORD_TYPE, "struct", (Class) RecordStructImpl.class, new ORecordFactoryManager.ORecordFactory() {
      public ORecord<?> newRecord() {
        return new RecordStructImpl<>();
      }
    });
    StructProvider.load();
  }

  protected String fName;
  protected String fUrlDb;

  /**
   * Negative means no target was set; checkDbVersion turns it into 0.
   */
  protected int fTargetDbVersion = -1;

  protected String fUser;
  protected String fPassWord;
  /**
   * Caps only the idle handles kept in fPool; lent handles are not counted.
   */
  protected int fPoolMaxSize;

  protected List<IDbLifeCycleListener> fDbLifeCycleListeners = new ArrayList<>();
  protected List<IDbMigrationListener> fDbMigrationListeners = new ArrayList<>();
  protected List<IStorageTxListener> fStorageTxListeners = new ArrayList<>();
  /**
   * Stays null until the first addMigration; getMigrations then reports an empty list.
   */
  protected List<IDbMigrationDef> fDbMigrations;

  protected Map<String, IStManager> fManagers = new HashMap<>();

  /**
   * Idle handles. Acquire takes from the end and release appends, so the most recently released
   * handle is reused first.
   */
  protected ArrayList<PooledDb> fPool;
  protected IStorage fStorage;
  protected ThreadLocal<PooledDb> fThreadLocalDb = new ThreadLocal<>();

  protected static class PooledDb extends DatabaseStructTx implements ODatabasePooled, ODatabaseListener {

    protected final DbDriver fOwnerPool;
    /**
     * Starts as inUse because a new instance is only ever created to be lent at once.
     */
    protected DbStatus fDbStatus;
    /** The thread's current database when this instance was lent, made current again on release. */
    protected ODatabaseRecord fPrevCurrentDb;

    protected enum DbStatus {
      inPool, inUse, inThreadLocal
    }

    protected PooledDb(DbDriver pOwnerPool) {
      super(pOwnerPool.fUrlDb);
      fOwnerPool = pOwnerPool;
      fDbStatus = DbStatus.inUse;
      // Listening to itself lets onCreate and onDelete forward to the driver's life-cycle
      // listeners.
      registerListener(this);
    }

    /**
     * Called only for new instances: opens with the driver's credentials if the database exists,
     * otherwise creates it.
     */
    void createOrOpen() {
      if (exists()) {
        super.open(fOwnerPool.fUser, fOwnerPool.fPassWord);
      } else {
        super.create();
      }
    }

    /**
     * Lending or binding makes this handle the thread's current database and clears what a
     * previous borrower left: a nonzero transaction stack is reset to 0 and a pending transaction
     * is rolled back, each with a warning.
     */
    void setStatus(DbStatus pStatus) {
      fDbStatus = pStatus;
      if (fDbStatus == DbStatus.inUse || fDbStatus == DbStatus.inThreadLocal) {
        setCurrentDatabaseinThreadLocal();
        if (fTransactionStack != 0) {
          LogMgr.publishException("Set transaction status 'inUse' with bad transaction stack index : " + fTransactionStack, ILogMsg.LogType.Warning);
          fTransactionStack = 0;
        }
        if (isInTransaction()) {
          LogMgr.publishException("Set transaction status 'inUse' pending transaction.", ILogMsg.LogType.Warning);
          rollback();
        }
      }
    }

    void forceDelete() {
      super.delete();
    }

    @Override
    public void reuse(Object pOwner, Object[] pAdditionalArgs) {
      setStatus(DbStatus.inUse);
    }

    @Override
    public PooledDb open(String pUserName, String pUserPassword) {
      checkOpeness();
      return this;
    }

    @Override
    public void delete() {
      throw new UnsupportedOperationException("Database instance was retrieved from a pool. You can't delete the database in this way. Please use directly IDatabaseTx.delete()");
    }

    @Override
    public void close() {
      if (isClosed()) {
        return;
      }

      // Only a lent handle goes back to the pool, with its caches cleared first so the next
      // borrower sees none of this borrower's records. A thread-bound handle must be closed
      // through closeThreadLocalDatabase. Closing an idle handle twice is only logged.
      switch (fDbStatus) {
        case inUse:
          getLevel1Cache().clear();
          getRetainedObjects().clear();
          fOwnerPool.release(this); // On ramene la connexion dans le pool
          break;
        case inThreadLocal:
          LogMgr.publishException("IDatabase.close() method called with db binded to threadLocal.", ILogMsg.LogType.Warning);
          break;
        case inPool:
          LogMgr.publishException("IDatabase.close() method called with db in pool.", ILogMsg.LogType.Warning);
          break;
      }
    }

    /**
     * Really closes the underlying database and skips the pool.
     */
    public void forceClose() {
      super.close();
    }

    @Override
    protected void checkOpeness() {
      super.checkOpeness();
      // Using an idle pooled handle is logged as a warning and is not refused.
      if (fDbStatus == DbStatus.inPool) {
        LogMgr.publishException("IDatabase in pool !", ILogMsg.LogType.Warning);
      }
    }

    @Override
    public void onBeforeTxBegin(ODatabase pDatabase) {
    }

    @Override
    public void onAfterTxRollback(ODatabase pDatabase) {
    }

    @Override
    public void onAfterTxCommit(ODatabase pDatabase) {
    }

    @Override
    public void onClose(ODatabase pDatabase) {
    }

    @Override
    public void onOpen(ODatabase pDatabase) {
    }

    @Override
    public void onBeforeTxCommit(ODatabase pDatabase) {
    }

    @Override
    public void onBeforeTxRollback(ODatabase pDatabase) {
    }

    @Override
    public boolean onCorruptionRepairDatabase(ODatabase pIDatabase, String pIReason, String pIWhatWillbeFixed) {
      return false;
    }

    @Override
    public void onCreate(ODatabase pDatabase) {
      synchronized (fOwnerPool.fDbLifeCycleListeners) {
        // Each listener runs in its own try, so one failing listener does not stop the others.
        for (IDbLifeCycleListener vListener : fOwnerPool.fDbLifeCycleListeners) {
          try {
            vListener.onCreate(pDatabase);
          } catch (Exception e) {
            LogMgr.publishException(e);
          }
        }
      }
    }

    @Override
    public void onDelete(ODatabase pDatabase) {
      synchronized (fOwnerPool.fDbLifeCycleListeners) {
        for (IDbLifeCycleListener vListener : fOwnerPool.fDbLifeCycleListeners) {
          try {
            vListener.onDelete(pDatabase);
          } catch (Exception e) {
            LogMgr.publishException(e);
          }
        }
      }
    }

  }

  public DbDriver(String pDriverName, String pUrl) {
    this(pDriverName, pUrl, 12);
  }

  public DbDriver(String pDriverName, String pUrl, int pPoolMaxSize) {
    fName = pDriverName;
    fUrlDb = pUrl.replace('\\', '/');
    // Sizes below 3 are raised: for example, 1 gives a pool of 3.
    fPoolMaxSize = Math.max(pPoolMaxSize, 3);
    fUser = "admin";
    fPassWord = "admin";
    fPool = new ArrayList<>(fPoolMaxSize);
    initDefaultConfig();
  }

  protected void initDefaultConfig() {
    // These are global settings, so they affect every database in the JVM and are set again by
    // each new driver.
    OGlobalConfiguration.STORAGE_RECORD_LOCK_TIMEOUT.setValue(-1);
    OGlobalConfiguration.STORAGE_KEEP_OPEN.setValue(false);
  }

  @Override
  public String getName() {
    return fName;
  }

  @Override
  public String getUrlDb() {
    return fUrlDb;
  }

  @Override
  public synchronized IDatabase acquireDatabase() {
    // Read before anything else because setStatus and createOrOpen make the lent handle current;
    // release makes this one current again.
    ODatabaseRecord vPrevCurrentDb = ODatabaseRecordThreadLocal.INSTANCE.getIfDefined();
    if (fStorage == null) {
      // The first acquire loads the storage and checks its version. checkDbVersion calls
      // acquireDatabase again for migrations, which is allowed because the lock is reentrant and
      // fStorage is already set.
      fStorage = (IStorage) Orient.instance().loadStorage(fUrlDb);
      fStorage.setDriver(this);
      try {
        checkDbVersion();
      } catch (RuntimeException e) {
        // Closed again, so the next acquire checks the version anew instead of opening the database.
        close();
        throw e;
      }
    }

    PooledDb vDb;
    if (fPool.size() > 0) {
      vDb = fPool.remove(fPool.size() - 1);
      vDb.setStatus(PooledDb.DbStatus.inUse);
      // Keep-open is off, so the storage may have closed while the handle sat idle; it is reopened
      // here.
      if (vDb.getStorage().isClosed()) {
        vDb.getStorage().open(fUser, fPassWord, null);
      }
    } else {
      vDb = new PooledDb(this);
      vDb.createOrOpen();
    }
    vDb.fPrevCurrentDb = vPrevCurrentDb;
    return vDb;
  }

  /** Associe une base au threadLocal */
  @Override
  public IDatabase openThreadLocalDatabase() {
    PooledDb vCurrentDb = fThreadLocalDb.get();
    if (vCurrentDb != null) {
      LogMgr.publishTrace("Previous threadLocal Orient database not closed.", ILogMsg.LogType.Warning);
      // A stale binding is force-closed rather than returned to the pool.
      vCurrentDb.forceClose();
    }
    vCurrentDb = (PooledDb) acquireDatabase();
    // Thread-bound status makes a plain close() on this handle log a warning and do nothing.
    vCurrentDb.setStatus(PooledDb.DbStatus.inThreadLocal);
    fThreadLocalDb.set(vCurrentDb);
    return vCurrentDb;
  }

  @Override
  public IDatabase getThreadLocalDatabase() {
    return fThreadLocalDb.get();
  }

  @Override
  public void closeThreadLocalDatabase() {
    PooledDb vCurrentDb = fThreadLocalDb.get();
    if (vCurrentDb == null) {
      LogMgr.publishException("DbDriver.closeThreadLocalDatabase() without current thread local database available.", ILogMsg.LogType.Warning);
    } else {
      // The binding is removed and the status set back to inUse, so that close() takes the normal
      // path back to the pool.
      fThreadLocalDb.remove();
      vCurrentDb.setStatus(PooledDb.DbStatus.inUse);
      vCurrentDb.close();
    }
  }

  @Override
  public IStManager getManager(String pName) {
    synchronized (fManagers) {
      return fManagers.get(pName);
    }
  }

  @Override
  public void addManager(IStManager pMgr) {
    synchronized (fManagers) {
      fManagers.put(pMgr.getName(), pMgr);
    }
  }

  @Override
  public Set<String> listManagers() {
    return fManagers.keySet();
  }

  @Override
  public void registerDbLifeCycleListener(IDbLifeCycleListener pListener) {
    synchronized (fDbLifeCycleListeners) {
      fDbLifeCycleListeners.add(pListener);
    }
  }

  @Override
  public void unregisterDbLifeCycleListener(IDbLifeCycleListener pListener) {
    synchronized (fDbLifeCycleListeners) {
      // Matches by identity and removes only the first match, so a listener registered twice needs
      // two calls.
      for (int i = 0; i < fDbLifeCycleListeners.size(); i++) {
        if (fDbLifeCycleListeners.get(i) == pListener) {
          fDbLifeCycleListeners.remove(i);
          return;
        }
      }
    }
  }

  @Override
  public void registerStorageTxListener(IStorageTxListener pListener) {
    synchronized (fStorageTxListeners) {
      fStorageTxListeners.add(pListener);
    }
  }

  @Override
  public void unregisterStorageTxListener(IStorageTxListener pListener) {
    synchronized (fStorageTxListeners) {
      for (int i = 0; i < fStorageTxListeners.size(); i++) {
        if (fStorageTxListeners.get(i) == pListener) {
          fStorageTxListeners.remove(i);
          return;
        }
      }
    }
  }

  @Override
  public synchronized int getCurrentDbVersion() {
    // getStorage may load the storage and run migrations first. Returns -1 when no version is
    // stored; a stored value that is not a number makes parseInt throw.
    String vCurrentVersion = getStorage().getProperty("dbVersion");
    if (vCurrentVersion == null) {
      return -1;
    }
    return Integer.parseInt(vCurrentVersion);
  }

  @Override
  public synchronized int getTargetDbVersion() {
    return fTargetDbVersion;
  }

  @Override
  public synchronized <RET extends IDbDriver> RET setTargetDbVersion(int pDbVersion) {
    // The version is checked only when the storage is first loaded, so a later change would have
    // no effect; 0 and negative values are also refused.
    if (fStorage != null) {
      throw new ScException("Db version can not be called if db is already launched.");
    }
    if (pDbVersion <= 0) {
      throw new ScException("Db version must be positive");
    }
    fTargetDbVersion = pDbVersion;
    return (RET) this;
  }

  @Override
  public synchronized void addMigration(IDbMigrationDef pDbMigration) {
    if (fDbMigrations == null) {
      fDbMigrations = new ArrayList<>();
    }
    fDbMigrations.add(pDbMigration);
  }

  @Override
  public synchronized List<IDbMigrationDef> getMigrations() {
    if (fDbMigrations == null) {
      return Collections.emptyList();
    }
    return Collections.unmodifiableList(fDbMigrations);
  }

  @Override
  public void registerDbMigrationListener(IDbMigrationListener pListener) {
    synchronized (fDbMigrationListeners) {
      fDbMigrationListeners.add(pListener);
    }
  }

  @Override
  public void unregisterDbMigrationListener(IDbMigrationListener pListener) {
    synchronized (fDbMigrationListeners) {
      for (int i = 0; i < fDbMigrationListeners.size(); i++) {
        if (fDbMigrationListeners.get(i) == pListener) {
          fDbMigrationListeners.remove(i);
          return;
        }
      }
    }
  }

  @Override
  public synchronized void close() {
    // Managers are notified first, then idle handles are force-closed, then the storage is dropped
    // so that the next acquire reloads it and checks its version again. Lent handles are not
    // closed here; when one is released its storage no longer matches fStorage, so release
    // force-closes it.
    for (IStManager vMgr : fManagers.values()) {
      try {
        vMgr.onCloseDriver();
      } catch (Exception e) {
        LogMgr.publishException(e);
      }
    }

    for (PooledDb vDb : fPool) {
      try {
        vDb.forceClose();
      } catch (Exception e) {
        LogMgr.publishException(e);
      }
    }
    fPool.clear();

    if (fStorage != null) {
      fStorage.close();
      fStorage = null;
    }
  }

  @Override
  public synchronized void kill() {
    // close() must run first because it reads fManagers, fPool and fStorage, which are nulled
    // below.
    close();

    fName = null;
    fUrlDb = null;
    fUser = null;
    fPassWord = null;
    fDbLifeCycleListeners = null;
    fDbMigrationListeners = null;
    fStorageTxListeners = null;
    fDbMigrations = null;
    fManagers = null;
    fPool = null;
    fThreadLocalDb = null;
  }

  @Override
  public synchronized void delete() {
    // Acquiring makes sure the storage is loaded and a handle is open on it. The other idle
    // handles are closed, and forceDelete is used because delete() on a pooled handle throws. The
    // borrowed handle is force-closed rather than pooled, and then the driver closes.
    PooledDb vDb = (PooledDb) acquireDatabase();
    try {
      for (int i = 0; i < fPool.size(); i++) {
        fPool.get(i).forceClose();
      }
      fPool.clear();
      if (vDb.exists()) {
        vDb.forceDelete();
      }
    } finally {
      vDb.forceClose();
    }
    close();
  }

  @Override
  public synchronized IStorage getStorage() {
    if (fStorage == null) {
      // Loads the storage by acquiring a handle and at once returning it to the pool.
      acquireDatabase().close();
    }
    return fStorage;
  }

  public <RET extends IDbDriver> RET setPoolMaxSize(int pPoolMaxSize) {
    fPoolMaxSize = pPoolMaxSize;
    return (RET) this;
  }

  protected synchronized void release(PooledDb pDb) {
    // With a maximum of 12 and 12 handles idle, a 13th released handle is force-closed. A handle
    // whose storage is no longer the driver's is never pooled.
    if (fPool.size() < fPoolMaxSize && pDb.getStorage() == fStorage) {
      pDb.setStatus(PooledDb.DbStatus.inPool);
      fPool.add(pDb);
    } else {
      pDb.forceClose();
    }
    // The released instance had been made current: the database that was current when it was lent
    // (e.g. the caller's handle while a manager borrows one) is made current again if still open
    // and lent, else the thread-bound instance, or none.
    ODatabaseRecord vPrev = pDb.fPrevCurrentDb;
    // Cleared so an idle handle keeps no reference to another database.
    pDb.fPrevCurrentDb = null;
    // The previous database is restored only if it is still open and is not a pooled handle
    // sitting idle.
    boolean vPrevOk = vPrev != null && !vPrev.isClosed() && !(vPrev instanceof PooledDb && ((PooledDb) vPrev).fDbStatus == PooledDb.DbStatus.inPool);
    ODatabaseRecordThreadLocal.INSTANCE.set(vPrevOk ? vPrev : fThreadLocalDb.get());
  }

  protected void checkDbVersion() {
    // Callers must hold the driver lock, as acquireDatabase does.
    assert Thread.holdsLock(this);
    String vCurrentVersion = getStorage().getProperty("dbVersion");
    if (fTargetDbVersion < 0) {
      fTargetDbVersion = 0;
    }
    if (vCurrentVersion == null) {
      // A storage with no stored version is stamped with the target directly, and no migrations
      // run.
      fStorage.setProperty("dbVersion", Integer.toString(fTargetDbVersion));
    } else {
      int vDbVersion = Integer.parseInt(vCurrentVersion);
      if (fTargetDbVersion == vDbVersion) {
        return;
      }

      if (fTargetDbVersion < vDbVersion) {
        throw new ScException("The db " + fUrlDb + " has been migrated in version " + vDbVersion + " and can not be opened with an older application version : " + fTargetDbVersion);
      }

      // Steps one version at a time. For each version v, every migration whose trigger is v runs
      // in registration order, and then v+1 is stored. For example, stored 2 and target 4 runs the
      // migrations triggered at 2, stores 3, runs those triggered at 3, and stores 4. A version
      // with no migration still advances, and a failure leaves the last completed version stored.
      while (vDbVersion < fTargetDbVersion) {
        if (fDbMigrations != null) {
          for (IDbMigrationDef vMigrDef : fDbMigrations) {
            if (vMigrDef.getDbVersionTrigger() == vDbVersion) {
              IDatabase vDb = acquireDatabase();
              IDbMigrationTask vTask = null;
              try {
                vTask = (IDbMigrationTask) vMigrDef.getTask().newInstance();
                synchronized (fDbMigrationListeners) {
                  for (IDbMigrationListener vListener : fDbMigrationListeners) {
                    try {
                      vListener.onMigrationStart(vDb, vMigrDef, vTask);
                    } catch (Exception e) {
                      LogMgr.publishException(e);
                    }
                  }
                }
                vTask.executeDbMigration(vDb, vMigrDef);
                synchronized (fDbMigrationListeners) {
                  for (IDbMigrationListener vListener : fDbMigrationListeners) {
                    try {
                      vListener.onMigrationEnd(vDb, vMigrDef, vTask);
                    } catch (Exception e) {
                      LogMgr.publishException(e);
                    }
                  }
                }
              } catch (Exception e) {
                // The task is still null here if creating it failed. The wrapped exception reaches
                // acquireDatabase, which closes the driver.
                synchronized (fDbMigrationListeners) {
                  for (IDbMigrationListener vListener : fDbMigrationListeners) {
                    try {
                      vListener.onMigrationFailed(vDb, vMigrDef, vTask, e);
                    } catch (Exception ee) {
                      LogMgr.publishException(ee);
                    }
                  }
                }
                throw TunneledException.wrap(e);
              } finally {
                // The migration handle goes back to the pool whether or not the migration
                // succeeded.
                vDb.close();
              }
            }
          }
        }
        vDbVersion = vDbVersion + 1;
        fStorage.setProperty("dbVersion", Integer.toString(vDbVersion));
      }
    }
  }

}
