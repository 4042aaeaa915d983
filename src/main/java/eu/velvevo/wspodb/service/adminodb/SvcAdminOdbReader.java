package eu.velvevo.wspodb.service.adminodb;

import eu.velvevo.commons.syntax.cdm.CdmObjectBuilder;
import eu.velvevo.core.execframe.httpservlet.IParamsReaderHttp;
import eu.velvevo.core.service.ISvcDialog;

import javax.servlet.http.HttpServletRequest;

/**
 * Reads the "props" parameter (CDM: a rid "12:5", a ScId, {cluster:..,offset:..,limit:..} or a list of these).
 */
public class SvcAdminOdbReader implements IParamsReaderHttp {

  @Override
  public void initDialog(ISvcDialog pDialog, HttpServletRequest pRequest) throws Exception {
    String vProps = pRequest.getParameter("props");
    ((SvcAdminOdbDialog) pDialog).setParamProps(vProps != null ? CdmObjectBuilder.parseCdm(vProps) : null);
  }
}
