/*
 * Declares the permission, under the key "dialog.liveCollab#Read", that CheckPerm tests against a
 * workspace's roles before answering hasPerm.
 */
package eu.velvevo.wsp.service.liveCollab;

import eu.velvevo.commons.security.IPermission;
import eu.velvevo.commons.security.PermRegRoot;
import eu.velvevo.commons.security.PermissionMgr;

public interface SvcLiveCollabPermReg {
  public static final IPermission OBSERVE     = PermissionMgr.GLOBAL.getOrCreate("dialog.liveCollab#Read", PermRegRoot.READ);
}
