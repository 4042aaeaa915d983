/*
 * Dialog for the live-collab service: the Connect action, the default, asks the service for a
 * connection token for the current thread user's account and the client id set beforehand, and the
 * ReconnectServer action restarts the service's link to the NodeJS server. The token, null on
 * failure, and the server's web socket URL are then read through the getters.
 */
package eu.velvevo.wsp.service.liveCollab;

import eu.velvevo.commons.user.ThreadUser;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.execframe.IExecFrame;
import eu.velvevo.core.service.SvcDialogBase;

public class SvcLiveCollabDialog extends SvcDialogBase {
  public static final String CDACTION_CONNECT = "Connect";
  public static final String CDACTION_RECONNECT_SERVER = "ReconnectServer";
  public static final String sSvcLiveCollabReader = "SvcLiveCollabReader";
  public static final String sSvcLiveCollabSender = "SvcLiveCollabSender";

  protected SvcLiveCollab fLiveCollabService;
  protected String fRequestClientId;
  protected String fConnectResponseToken;

  SvcLiveCollabDialog(SvcLiveCollab pService) {
    super(pService);
    fLiveCollabService = (SvcLiveCollab) fService;
  }

  @Override
  public Object getDialogResult(IExecFrame pExecFrame) {
    return sSvcLiveCollabSender;
  }

  @Override
  public Object getParamsInitializer(IExecFrame pExecFrame) {
    return sSvcLiveCollabReader;
  }

  @Override
  protected String getDefaultCdAction() {
    return CDACTION_CONNECT;
  }

  @Override
  protected final IDialog xExecuteDialog() throws Exception {
    // Any other action does nothing and still returns this dialog.
    if (CDACTION_CONNECT.equals(getCdAction())) {
      xConnectRequest();
    } else if (CDACTION_RECONNECT_SERVER.equals(getCdAction())) {
      fLiveCollabService.reconnectServer();
    }
    return this;
  }

  public void xConnectRequest() throws Exception {
    // ThreadUser.getUser() must be set for the calling thread; fRequestClientId is whatever
    // setRequestClientId stored, null if it was never called.
    fConnectResponseToken = fLiveCollabService.connectRequest(ThreadUser.getUser().getAccount(), fRequestClientId);
  }

  /*****************
   * Getter/Setter *
   *****************/
  public String getLiveCollabWsUrl() {
    return fLiveCollabService.getServerWsUrl();
  }

  public String getConnectResponseToken() {
    return fConnectResponseToken;
  }

  public void setRequestClientId(String pClientId) {
    fRequestClientId = pClientId;
  }
}
