/*
 * Runs the user actions on the user manager of the universe. RightsCurrentUser, CurrentUser and
 * UpdateCurrentUser work on the context user, while Display, List, Create, Update and Drop need a
 * super admin. Results go to fCurrentUser or fListUsers and errors go to fError, and
 * xExecuteDialog returns the dialog in every case so the sender can report either. Every write
 * goes through the IUserUpdater adapter of the manager, and when the manager has none, the write
 * fails with an error.
 */
package eu.velvevo.wsp.service.adminuser;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.user.IUser;
import eu.velvevo.commons.user.IUserBrowser;
import eu.velvevo.commons.user.IUserMgr;
import eu.velvevo.commons.user.IUserUpdater;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.execframe.IExecFrame;
import eu.velvevo.core.service.SvcDialogBase;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Dialog of SvcAdminUser. The account is the dialog's param and the user properties come in fParamProps. Any action
 * but RightsCurrentUser, CurrentUser and UpdateCurrentUser needs a super admin.
 */
public class SvcAdminUserDialog extends SvcDialogBase {

  public static final String CDACTION_RIGHTSCURRENTUSER = "RightsCurrentUser";
  public static final String CDACTION_CURRENTUSER = "CurrentUser";
  public static final String CDACTION_UPDATECURRENTUSER = "UpdateCurrentUser";
  public static final String CDACTION_DISPLAY = "Display";
  public static final String CDACTION_LIST = "List";
  public static final String CDACTION_CREATE = "Create";
  public static final String CDACTION_UPDATE = "Update";
  public static final String CDACTION_DROP = "Drop";

  public static String sParamsInit = "SvcAdminUser";
  public static String sDialogResult = "SvcAdminUser";

  /** Properties a user may change on his own account. */
  protected static final String[] sSelfProps = {"firstName", "lastName", "email", "password"};

  /**
   * Null when the request had no props parameter; xExecuteDialog then uses an empty map.
   */
  protected Map<String, Object> fParamProps;
  protected ILogMsg fError;
  protected IUser fCurrentUser;
  protected List<IUser> fListUsers;

  public SvcAdminUserDialog(SvcAdminUser pService) {
    super(pService);
  }

  public void setParamProps(Map<String, Object> pProps) {
    fParamProps = pProps;
  }

  public ILogMsg getError() {
    return fError;
  }

  /** The user of CurrentUser, UpdateCurrentUser and Display. */
  public IUser getCurrentUser() {
    return fCurrentUser;
  }

  /** All users after List, Create, Update and Drop. */
  public List<IUser> getListUsers() {
    return fListUsers;
  }

  @Override
  public Object getParamsInitializer(IExecFrame pExecFrame) {
    return sParamsInit;
  }

  @Override
  public Object getDialogResult(IExecFrame pExecFrame) {
    return sDialogResult;
  }

  @Override
  protected String getDefaultCdAction() {
    return CDACTION_CURRENTUSER;
  }

  /** Errors are kept in fError (sent as a 500) and published; the dialog is returned. */
  @Override
  protected IDialog xExecuteDialog() throws Exception {
    String vCdAction = getCdAction();
    IUserMgr vUserMgr = getUniverse().getUserMgr();
    // With no props, Create and Update still call updateUser, with an empty property map.
    Map<String, Object> vProps = fParamProps != null ? fParamProps : new HashMap<>();
    try {
      if (CDACTION_RIGHTSCURRENTUSER.equals(vCdAction)) {
        // The sender computes the rights.
      } else if (CDACTION_CURRENTUSER.equals(vCdAction)) {
        fCurrentUser = getContextUser();
      } else if (CDACTION_UPDATECURRENTUSER.equals(vCdAction)) {
        // The account comes from the context user and not from the param, so this action only ever
        // changes the caller's own account.
        String vAccount = getContextUser().getAccount();
        Map<String, Object> vSelf = new HashMap<>();
        // Only the four self properties are copied; for example, props {email:a, groups:[g]} pass
        // on only email. A key that is present with a null value is still copied.
        for (String vKey : sSelfProps) {
          if (vProps.containsKey(vKey)) vSelf.put(vKey, vProps.get(vKey));
        }
        getUpdater(vUserMgr).updateUser(vAccount, vSelf);
        // The user is read again after the update so that fCurrentUser shows the new values.
        fCurrentUser = vUserMgr.getUser(vAccount);
      } else if (!getContextUser().isSuperAdmin()) {
        // The check comes after the three self actions, so those stay open to every user; moving
        // it earlier would lock users out of their own account.
        throw LogMgr.newException("Action '%s' is reserved to super admins.", vCdAction);
      } else if (CDACTION_DISPLAY.equals(vCdAction)) {
        fCurrentUser = vUserMgr.getUser(getParam());
      } else if (CDACTION_LIST.equals(vCdAction) || CDACTION_CREATE.equals(vCdAction) || CDACTION_UPDATE.equals(vCdAction)
          || CDACTION_DROP.equals(vCdAction)) {
        if (CDACTION_CREATE.equals(vCdAction)) {
          // Create and Update both call updateUser, so these existence checks are the only thing
          // that makes them differ.
          if (vUserMgr.getUser(getParam()) != null) throw LogMgr.newException("User '%s' already exists.", getParam());
          getUpdater(vUserMgr).updateUser(getParam(), vProps);
        } else if (CDACTION_UPDATE.equals(vCdAction)) {
          if (vUserMgr.getUser(getParam()) == null) throw LogMgr.newException("User '%s' is unknown.", getParam());
          getUpdater(vUserMgr).updateUser(getParam(), vProps);
        } else if (CDACTION_DROP.equals(vCdAction)) {
          // Drop makes no existence check; what happens for an unknown account depends on the
          // updater.
          getUpdater(vUserMgr).deleteUser(getParam());
        }
        // After any of the four actions, the full list is read again through the IUserBrowser
        // adapter, so the caller sees the result of the change.
        fListUsers = vUserMgr.getAdapted(IUserBrowser.class).listAllUsers();
      } else {
        // An unknown code from a super admin goes to the base dialog, still inside the try.
        return super.xExecuteDialog();
      }
    } catch (Exception e) {
      fError = LogMgr.getMessage(e);
      LogMgr.publishMessage(fError);
    }
    return this;
  }

  protected IUserUpdater getUpdater(IUserMgr pUserMgr) {
    IUserUpdater vUpdater = pUserMgr.getAdapted(IUserUpdater.class);
    // This exception is thrown inside the try of xExecuteDialog, so it ends up in fError.
    if (vUpdater == null) throw LogMgr.newException("The users cannot be updated.");
    return vUpdater;
  }
}
