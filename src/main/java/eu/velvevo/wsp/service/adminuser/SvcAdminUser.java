package eu.velvevo.wsp.service.adminuser;

import eu.velvevo.core.service.ISvcDialog;
import eu.velvevo.core.service.SvcBase;

/**
 * Administration of the users of the universe's user manager through SvcAdminUserDialog.
 */
public class SvcAdminUser extends SvcBase {

  @Override
  public ISvcDialog newDialog() {
    return new SvcAdminUserDialog(this);
  }
}
