package eu.velvevo.orient;

/**
 * Work done on a database by one migration step.
 */
public interface IDbMigrationTask {

  void executeDbMigration(IDatabase pDb, IDbMigrationDef pDef) throws Exception;
}
