package eu.velvevo.orient;

import com.orientechnologies.orient.core.db.ODatabase;

/**
 * Told when a database of a driver is created or deleted.
 */
public interface IDbLifeCycleListener {

  void onCreate(ODatabase pDatabase);

  void onDelete(ODatabase pDatabase);
}
