package eu.velvevo.wspodb.wsp.histo;

import com.orientechnologies.orient.core.db.ODatabase;

import eu.velvevo.orient.IDbLifeCycleListener;

/**
 * Adds to a new Wsp database its cluster fCluster, here "histo" holding the history entries of the contents.
 */
public class HistoDbListener implements IDbLifeCycleListener {

  protected String fCluster = "histo";

  @Override
  public void onCreate(ODatabase pDatabase) {
    if (pDatabase.getClusterIdByName(fCluster) < 0)
      pDatabase.addPhysicalCluster(fCluster, fCluster, 3000);
  }

  @Override
  public void onDelete(ODatabase pDatabase) {
  }
}
