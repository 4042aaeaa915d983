package eu.velvevo.orient.manager.counter;

import eu.velvevo.orient.manager.IDbManager;

/**
 * Counter shared by a whole storage.
 */
public interface ICounterMgr extends IDbManager {

  /** Returns a new value, never handed out before. */
  long nextValue();

  /** Returns the last value handed out. */
  long peekValue();
}
