/*
 * Names an ODB driver and hands out administration dialogs bound to this service.
 */
package eu.velvevo.wspodb.service.adminodb;

import eu.velvevo.core.service.ISvcDialog;
import eu.velvevo.core.service.SvcBase;
import eu.velvevo.orient.DbDriverProvider;
import eu.velvevo.orient.IDbDriver;

/**
 * Administration of an ODB database (browse, check, rebuild, backup) through SvcAdminOdbDialog.
 */
public class SvcAdminOdb extends SvcBase {

  protected String fDriverName;

  public void setDriverName(String pDriverName) {
    fDriverName = pDriverName;
  }

  public IDbDriver getDbDriver() {
    // The driver is looked up by name on each call rather than kept, so it resolves to whatever
    // the provider holds at that moment.
    return DbDriverProvider.getDbDriver(fDriverName);
  }

  @Override
  public ISvcDialog newDialog() {
    return new SvcAdminOdbDialog(this);
  }
}
