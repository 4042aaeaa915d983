package eu.velvevo.wsp.wspsvc;

import com.velvevo.m.bdp.item.IHWorkspace;

import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.service.SvcDialogBase;

/**
 * Base of the dialogs of a workspace service. A dialog of the model (the service of the universe) runs on the
 * clone of the workspace its param names.
 */
public abstract class WspSvcDialogBase extends SvcDialogBase {

  public WspSvcDialogBase(WspSvcBase pService) {
    super(pService);
  }

  public IHWorkspace getWorkspace() {
    return ((WspSvcBase) fService).fWsp;
  }

  @Override
  public IDialog executeDialog() throws Exception {
    WspSvcBase vSvc = (WspSvcBase) fService;
    if (vSvc.fWsp == null)
      fService = vSvc.getWspService(getParam());
    return super.executeDialog();
  }
}
