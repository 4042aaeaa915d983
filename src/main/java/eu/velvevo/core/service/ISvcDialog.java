package eu.velvevo.core.service;

import eu.velvevo.commons.user.IUser;
import eu.velvevo.core.dialog.IDialog;

/**
 * Dialog of a service, as the exec frame fills and runs it.
 */
public interface ISvcDialog extends IDialog {

  void setCdAction(String pCdAction);

  void setParam(String pParam);

  void setContextUser(IUser pUser);

  /** Runs the action; returns the dialog whose result is to be sent. */
  IDialog executeDialog() throws Exception;
}
