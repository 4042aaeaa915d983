/*
 * Parses the props parameter with CdmObjectBuilder and gives the dialog the resulting map, or null
 * when the parameter is absent.
 */
package eu.velvevo.wsp.service.adminuser;

import eu.velvevo.commons.syntax.cdm.CdmObjectBuilder;
import eu.velvevo.core.execframe.httpservlet.IParamsReaderHttp;
import eu.velvevo.core.service.ISvcDialog;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Reads the "props" parameter: the user properties as a CDM map, e.g. {password:x,groups:[g1,g2]}.
 */
public class SvcAdminUserReader implements IParamsReaderHttp {

  /**
   * Only the key and value types are unchecked; a props value that parses to something other than
   * a map fails the cast here.
   */
  @SuppressWarnings("unchecked")
  @Override
  public void initDialog(ISvcDialog pDialog, HttpServletRequest pRequest) throws Exception {
    String vProps = pRequest.getParameter("props");
    ((SvcAdminUserDialog) pDialog).setParamProps(vProps != null ? (Map<String, Object>) CdmObjectBuilder.parseCdm(vProps) : null);
  }
}
