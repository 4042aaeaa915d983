package eu.velvevo.orient;

/**
 * One migration step: the stored database version that triggers it and the task class that runs it.
 */
public interface IDbMigrationDef {

  int getDbVersionTrigger();

  Class<?> getTask();
}
