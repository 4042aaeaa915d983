package eu.velvevo.orient.tools.rebuild;

import eu.velvevo.orient.manager.IDbManager;

/**
 * Offered by a db manager (through getAdapted) to take part in a Rebuild, e.g. an index cleared before the values refill it.
 */
public interface IRebuildManagerAdapter {

  public void rebuildManager(Rebuild pRebuildProcess, IDbManager pManager);
}
