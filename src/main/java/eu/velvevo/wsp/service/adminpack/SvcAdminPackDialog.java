/*
 * Runs the pack actions of SvcAdminPack against the PackMgr of the repository. SvcAdminPackReader
 * sets the version and the archive, xExecuteDialog picks the action by its code and stores the
 * resulting pack or error, and the getters expose them to the sender. ListPacks is the default
 * action and does no work here.
 */
package eu.velvevo.wsp.service.adminpack;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.execframe.IExecFrame;
import eu.velvevo.core.service.SvcDialogBase;
import eu.velvevo.wsp.pack.IPack;
import eu.velvevo.wsp.pack.PackMgr;
import eu.velvevo.wsp.repos.IRepository;

import java.io.InputStream;

/**
 * Dialog of SvcAdminPack, reserved to super admins. The pack name is the dialog's param; InstallPack reads the
 * archive fParamArchive as version fParamVersion.
 */
public class SvcAdminPackDialog extends SvcDialogBase {

  public static final String CDACTION_LISTPACKS = "ListPacks";
  public static final String CDACTION_GETPACK = "GetPack";
  public static final String CDACTION_INSTALLPACK = "InstallPack";
  public static final String CDACTION_UNINSTALLPACK = "UninstallPack";

  /**
   * These statics are returned as they are by getParamsInitializer and getDialogResult, so
   * reassigning one changes it for every dialog.
   */
  public static String sParamsInit = "SvcAdminPack";
  public static String sDialogResult = "SvcAdminPack";

  protected String fParamVersion;
  protected InputStream fParamArchive;
  protected ILogMsg fMessageException;
  protected IPack fPack;

  public SvcAdminPackDialog(SvcAdminPack pService) {
    super(pService);
  }

  public void setParamVersion(String pVersion) {
    fParamVersion = pVersion;
  }

  public void setParamArchive(InputStream pArchive) {
    fParamArchive = pArchive;
  }

  public ILogMsg getMessageException() {
    return fMessageException;
  }

  public IRepository getRepository() {
    return ((SvcAdminPack) fService).getRepository(this);
  }

  /** The pack of GetPack (null if not installed) and InstallPack. */
  public IPack getPack() {
    return fPack;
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
    return CDACTION_LISTPACKS;
  }

  /** Errors are kept in fMessageException (sent as a 500) and published; the dialog is returned. */
  @Override
  protected IDialog xExecuteDialog() throws Exception {
    String vCdAction = getCdAction();
    try {
      // The check runs before the repository is reached, so a user who is not a super admin gets
      // this error for any action code, even an unknown one.
      if (!getContextUser().isSuperAdmin()) throw LogMgr.newException("Action '%s' is reserved to super admins.", vCdAction);
      PackMgr vPackMgr = getRepository().getPackMgr();
      if (CDACTION_LISTPACKS.equals(vCdAction)) {
        // The sender lists the packs.
      } else if (CDACTION_GETPACK.equals(vCdAction)) {
        fPack = vPackMgr.getPack(getParam());
      } else if (CDACTION_INSTALLPACK.equals(vCdAction)) {
        // The installed pack replaces fPack, so getPack returns it after an install just as after
        // GetPack.
        fPack = vPackMgr.installPack(getParam(), fParamVersion, fParamArchive);
      } else if (CDACTION_UNINSTALLPACK.equals(vCdAction)) {
        vPackMgr.uninstallPack(getParam());
      } else {
        // Unknown codes go to the base dialog; because this call sits inside the try, its
        // exceptions are also caught into fMessageException.
        return super.xExecuteDialog();
      }
    } catch (Exception e) {
      // The exception is turned into a message and not rethrown, so the sender still receives the
      // dialog and reports the message.
      fMessageException = LogMgr.getMessage(e);
      LogMgr.publishMessage(fMessageException);
    }
    return this;
  }
}
