package eu.velvevo.orient;

/**
 * Told around each migration task run by a driver.
 */
public interface IDbMigrationListener {

  void onMigrationStart(IDatabase pDb, IDbMigrationDef pDef, IDbMigrationTask pTask);

  void onMigrationEnd(IDatabase pDb, IDbMigrationDef pDef, IDbMigrationTask pTask);

  void onMigrationFailed(IDatabase pDb, IDbMigrationDef pDef, IDbMigrationTask pTask, Exception pException);
}
