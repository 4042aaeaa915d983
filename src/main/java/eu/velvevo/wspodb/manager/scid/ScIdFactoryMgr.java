package eu.velvevo.wspodb.manager.scid;

import eu.velvevo.orient.IDbDriver;
import eu.velvevo.orient.manager.counter.CounterMgr;

/**
 * Factory of the ScIds of the contents, registered in its driver under "ScIdFactory". An id is a
 * storage-wide counter value written in base 36.
 */
public class ScIdFactoryMgr extends CounterMgr {

  public ScIdFactoryMgr(IDbDriver pDbDriver) {
    super("ScIdFactory", pDbDriver);
    pDbDriver.addManager(this);
  }

  /** A new id, never handed out before in this storage. */
  public String newScId() {
    return Long.toString(nextValue(), 36);
  }
}
