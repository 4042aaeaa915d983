package eu.velvevo.wspodb.wsp.vers;

import com.orientechnologies.orient.core.db.ODatabase;

import eu.velvevo.orient.IDbLifeCycleListener;

/**
 * Adds to a new Wsp database the cluster "versions" holding the snapshots and versions of the
 * contents.
 */
public class VersionDbListener implements IDbLifeCycleListener {

  @Override
  public void onCreate(ODatabase pDatabase) {
    if (pDatabase.getClusterIdByName("versions") < 0)
      pDatabase.addPhysicalCluster("versions", "versions", 3000);
  }

  @Override
  public void onDelete(ODatabase pDatabase) {
  }
}
