package com.velvevo.m.bdp.service.batch;

import eu.velvevo.core.execframe.httpservlet.IParamsReaderHttp;
import eu.velvevo.core.service.ISvcDialog;

import javax.servlet.http.HttpServletRequest;

/**
 * Reads the "script" parameter of HSDialogBatch: the XML of the task to execute.
 */
public class HSDialogBatchReader implements IParamsReaderHttp {

  @Override
  public void initDialog(ISvcDialog pDialog, HttpServletRequest pRequest) throws Exception {
    ((HSDialogBatch) pDialog).setParamScript(pRequest.getParameter("script"));
  }
}
