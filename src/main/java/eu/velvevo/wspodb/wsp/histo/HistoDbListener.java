package eu.velvevo.wspodb.wsp.histo;

import com.orientechnologies.orient.core.db.ODatabase;

import eu.velvevo.orient.IDbLifeCycleListener;

/**
 * Adds to a new Wsp database the cluster "histo" holding the history entries of the contents.
 */
public class HistoDbListener implements IDbLifeCycleListener {

  @Override
  public void onCreate(ODatabase pDatabase) {
    if (pDatabase.getClusterIdByName("histo") < 0)
      pDatabase.addPhysicalCluster("histo", "histo", 3000);
  }

  @Override
  public void onDelete(ODatabase pDatabase) {
  }
}
