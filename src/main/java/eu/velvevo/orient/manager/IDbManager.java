package eu.velvevo.orient.manager;

import eu.velvevo.commons.util.lang.IAdaptable;

/**
 * Manager seen from one database; it may be its storage manager itself.
 */
public interface IDbManager extends IAdaptable {

  String getName();

  IStManager getStorageManager();
}
