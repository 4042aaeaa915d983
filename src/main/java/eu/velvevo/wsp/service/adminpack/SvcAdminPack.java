package eu.velvevo.wsp.service.adminpack;

import eu.velvevo.core.service.ISvcDialog;
import eu.velvevo.wsp.service.SvcWspBase;

/**
 * Administration of the packs of the repository through SvcAdminPackDialog.
 */
public class SvcAdminPack extends SvcWspBase {

  @Override
  public ISvcDialog newDialog() {
    return new SvcAdminPackDialog(this);
  }
}
