/*
 * Fills a lifecycle dialog from an HTTP request before it runs, with the item uris and the
 * transition code that the request names.
 */
package eu.velvevo.wsp.wspsvc.lifecycle;

import eu.velvevo.core.execframe.httpservlet.IParamsReaderHttp;
import eu.velvevo.core.service.ISvcDialog;

import java.util.Arrays;

import javax.servlet.http.HttpServletRequest;

/**
 * Reads the parameters refUris (repeated: one per item) and codeTransition.
 */
public class WspSvcLifeCycleReader implements IParamsReaderHttp {

  @Override
  public void initDialog(ISvcDialog pDialog, HttpServletRequest pRequest) throws Exception {
    WspSvcLifeCycleDialog vDialog = (WspSvcLifeCycleDialog) pDialog;
    // getParameterValues gives null when no refUris is sent, so the dialog then gets a null list
    // rather than an empty one.
    String[] vRefUris = pRequest.getParameterValues("refUris");
    vDialog.setParamRefUris(vRefUris != null ? Arrays.asList(vRefUris) : null);
    vDialog.setParamCodeTransition(pRequest.getParameter("codeTransition"));
  }
}
