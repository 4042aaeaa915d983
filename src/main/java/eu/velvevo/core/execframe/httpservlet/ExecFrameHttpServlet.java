/*
 * Runs one service dialog for each HTTP request. service opens an authenticated session through
 * the connector, sets the thread's user and calls xServe. xServe picks the service from the path,
 * builds a dialog from the user and the cdAction and param parameters, and lets the reader the
 * dialog names fill it. It then executes the dialog and hands the result to the sender that result
 * names. The session is closed and the thread user cleared after every request, even when it
 * fails.
 */
package eu.velvevo.core.execframe.httpservlet;

import com.velvevo.m.co.univers.IWUnivers;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.user.IUser;
import eu.velvevo.commons.user.ThreadUser;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.service.IService;
import eu.velvevo.core.service.ISvcDialog;
import eu.velvevo.uimoz.SenderHttpResponseBase;

import java.io.IOException;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Exec frame over HTTP: serves /{serviceCode}?cdAction=..&param=.. within an authenticated session,
 * filling the dialog with its reader and sending its result with its sender.
 */
public class ExecFrameHttpServlet extends HttpServlet implements IExecFrameHttpServlet {

  protected final IWUnivers fUniverse;

  protected final IAuthConnector fAuthConnector;

  /** Readers and senders by the keys the dialogs name. */
  protected final Map<String, IParamsReaderHttp> fReaders;

  protected final Map<String, SenderHttpResponseBase> fSenders;

  public ExecFrameHttpServlet(IWUnivers pUniverse, IAuthConnector pAuthConnector, Map<String, IParamsReaderHttp> pReaders, Map<String, SenderHttpResponseBase> pSenders) {
    fUniverse = pUniverse;
    fAuthConnector = pAuthConnector;
    fReaders = pReaders;
    fSenders = pSenders;
  }

  @Override
  public IWUnivers getUniverse() {
    return fUniverse;
  }

  @Override
  protected void service(HttpServletRequest pReq, HttpServletResponse pResp) throws IOException {
    IUser vUser = null;
    try {
      vUser = fAuthConnector.openAuthenticatedSession(pReq, pResp, this);
      // A null user means the connector did not authenticate the request; the finally block still
      // closes the session with a null user.
      if (vUser == null) return;
      ThreadUser.setUser(vUser);
      xServe(pReq, pResp, vUser);
    } catch (Exception e) {
      LogMgr.publishException(e);
      // An error status can only be sent if nothing has been written to the response yet.
      if (!pResp.isCommitted()) pResp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
    } finally {
      // Clearing the user keeps it from carrying over to a later request served by the same
      // thread.
      ThreadUser.setUser(null);
      try {
        fAuthConnector.closeAuthenticatedSession(vUser, pReq, pResp, this);
      } catch (Exception e) {
        LogMgr.publishException(e);
      }
    }
  }

  /** Answers the request of pUser, within its session: runs the dialog of the service named by the path. */
  protected void xServe(HttpServletRequest pReq, HttpServletResponse pResp, IUser pUser) throws Exception {
    String vPath = pReq.getPathInfo();
    // The path "/docs" gives the service code "docs"; a missing path or an unknown code gives 404.
    IService vSvc = vPath != null ? fUniverse.getService(vPath.substring(1)) : null;
    if (vSvc == null) {
      pResp.sendError(HttpServletResponse.SC_NOT_FOUND);
      return;
    }
    ISvcDialog vDialog = vSvc.newDialog();
    vDialog.setContextUser(pUser);
    vDialog.setCdAction(pReq.getParameter("cdAction"));
    vDialog.setParam(pReq.getParameter("param"));
    // A null reader key means the dialog is filled only from cdAction and param.
    Object vReaderKey = vDialog.getParamsInitializer(this);
    if (vReaderKey != null) fReaders.get(vReaderKey).initDialog(vDialog, pReq);
    IDialog vResult = vDialog.executeDialog();
    fSenders.get(vResult.getDialogResult(this)).xSendDialogResult(vResult, pReq, pResp);
  }
}
