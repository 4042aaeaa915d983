package eu.velvevo.orient;

import com.orientechnologies.orient.core.storage.OStorage;

/**
 * Storage bound to its driver, with key/value properties kept in its configuration.
 */
public interface IStorage extends OStorage {

  IDbDriver getDriver();

  void setDriver(IDbDriver pDriver);

  String getProperty(String pKey);

  void setProperty(String pKey, String pValue);
}
