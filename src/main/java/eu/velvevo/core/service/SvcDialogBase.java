package eu.velvevo.core.service;

import com.velvevo.m.co.univers.IWUnivers;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.user.IUser;
import eu.velvevo.core.dialog.IDialog;

/**
 * Base of the service dialogs; subclasses run their actions in xExecuteDialog.
 */
public abstract class SvcDialogBase implements ISvcDialog {

  protected IService fService;

  protected String fCdAction;

  /** Main parameter (e.g. a workspace code). */
  protected String fParam;

  protected IUser fContextUser;

  public SvcDialogBase(IService pService) {
    fService = pService;
  }

  /** The action set, or the default one. */
  @Override
  public String getCdAction() {
    return fCdAction != null ? fCdAction : getDefaultCdAction();
  }

  @Override
  public void setCdAction(String pCdAction) {
    fCdAction = pCdAction;
  }

  protected String getDefaultCdAction() {
    return null;
  }

  public String getParam() {
    return fParam;
  }

  @Override
  public void setParam(String pParam) {
    fParam = pParam;
  }

  @Override
  public IUser getContextUser() {
    return fContextUser;
  }

  @Override
  public void setContextUser(IUser pUser) {
    fContextUser = pUser;
  }

  @Override
  public IWUnivers getUniverse() {
    return fService.getUniverse();
  }

  @Override
  public IDialog executeDialog() throws Exception {
    return xExecuteDialog();
  }

  /** Reached by the actions no subclass knows. */
  protected IDialog xExecuteDialog() throws Exception {
    throw LogMgr.newException("Unknown action '%s'.", getCdAction());
  }
}
