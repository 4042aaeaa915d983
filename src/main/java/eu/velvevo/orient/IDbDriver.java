/*
 * Declares one database's access point. It hands out handles, either acquired or bound to the
 * calling thread, and keeps storage managers by name. It registers lifecycle, storage-commit and
 * migration listeners, tracks current and target database versions with their migration steps, and
 * closes, kills or deletes the database.
 */
package eu.velvevo.orient;

import eu.velvevo.orient.manager.IStManager;

import java.util.List;
import java.util.Set;

/**
 * Access point to one database: pooled handles, storage managers, listeners and version migrations.
 */
public interface IDbDriver {

  String getName();

  String getUrlDb();

  IDatabase acquireDatabase();

  IDatabase openThreadLocalDatabase();

  IDatabase getThreadLocalDatabase();

  void closeThreadLocalDatabase();

  IStManager getManager(String pName);

  void addManager(IStManager pMgr);

  Set<String> listManagers();

  void registerDbLifeCycleListener(IDbLifeCycleListener pListener);

  void unregisterDbLifeCycleListener(IDbLifeCycleListener pListener);

  void registerStorageTxListener(IStorageTxListener pListener);

  void unregisterStorageTxListener(IStorageTxListener pListener);

  /**
   * The current and target versions are kept apart; each migration added carries the stored
   * version that triggers it.
   */
  int getCurrentDbVersion();

  int getTargetDbVersion();

  <RET extends IDbDriver> RET setTargetDbVersion(int pDbVersion);

  void addMigration(IDbMigrationDef pDbMigration);

  List<IDbMigrationDef> getMigrations();

  void registerDbMigrationListener(IDbMigrationListener pListener);

  void unregisterDbMigrationListener(IDbMigrationListener pListener);

  void close();

  void kill();

  void delete();

  IStorage getStorage();
}
