package eu.velvevo.wsp.service.liveCollab;

import eu.velvevo.core.execframe.httpservlet.IParamsReaderHttp;
import eu.velvevo.core.service.ISvcDialog;

import javax.servlet.http.HttpServletRequest;

/**
 * Reads the "clientId" parameter of SvcLiveCollabDialog: the id the client gives itself.
 */
public class SvcLiveCollabReader implements IParamsReaderHttp {

  @Override
  public void initDialog(ISvcDialog pDialog, HttpServletRequest pRequest) throws Exception {
    ((SvcLiveCollabDialog) pDialog).setRequestClientId(pRequest.getParameter("clientId"));
  }
}
