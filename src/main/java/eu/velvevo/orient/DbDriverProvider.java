package eu.velvevo.orient;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Registry of the declared database drivers, by name.
 */
public class DbDriverProvider {

  protected static final ConcurrentHashMap<String, IDbDriver> sDrivers = new ConcurrentHashMap<>();

  public static IDbDriver getDbDriver(String pName) {
    return sDrivers.get(pName);
  }

  /** Declares a driver under its name, replacing any driver of the same name. */
  public static void registerDbDriver(IDbDriver pDriver) {
    sDrivers.put(pDriver.getName(), pDriver);
  }
}
