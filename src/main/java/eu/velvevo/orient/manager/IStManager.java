package eu.velvevo.orient.manager;

import eu.velvevo.orient.IDatabase;

/**
 * Manager shared by a whole storage; it makes the per-database manager handed out by IDatabase.getManager.
 */
public interface IStManager {

  String getName();

  IDbManager createDbManager(IDatabase pDb);

  void onCloseDriver();
}
