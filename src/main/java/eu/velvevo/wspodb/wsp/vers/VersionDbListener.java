package eu.velvevo.wspodb.wsp.vers;

import eu.velvevo.wspodb.wsp.histo.HistoDbListener;

/**
 * Adds to a new Wsp database the cluster "versions" holding the snapshots and versions of the contents.
 */
public class VersionDbListener extends HistoDbListener {

  public VersionDbListener() {
    fCluster = "versions";
  }
}
