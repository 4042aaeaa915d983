package eu.velvevo.wsp.service.adminpack;

import eu.velvevo.core.execframe.httpservlet.IParamsReaderHttp;
import eu.velvevo.core.service.ISvcDialog;

import javax.servlet.http.HttpServletRequest;

/**
 * Reads the "version" parameter and hands the request body (the archive of InstallPack, sent with a content type
 * other than a form's) to the dialog.
 */
public class SvcAdminPackReader implements IParamsReaderHttp {

  @Override
  public void initDialog(ISvcDialog pDialog, HttpServletRequest pRequest) throws Exception {
    SvcAdminPackDialog vDialog = (SvcAdminPackDialog) pDialog;
    vDialog.setParamVersion(pRequest.getParameter("version"));
    vDialog.setParamArchive(pRequest.getInputStream());
  }
}
