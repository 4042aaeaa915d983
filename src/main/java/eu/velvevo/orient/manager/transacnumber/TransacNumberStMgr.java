package eu.velvevo.orient.manager.transacnumber;

import eu.velvevo.orient.IDbDriver;
import eu.velvevo.orient.manager.counter.CounterMgr;

/**
 * Storage-wide factory of increasing numbers (e.g. touch stamps), kept like a counter.
 */
public class TransacNumberStMgr extends CounterMgr {

  public TransacNumberStMgr(String pName, IDbDriver pDbDriver) {
    super(pName, pDbDriver);
  }
}
