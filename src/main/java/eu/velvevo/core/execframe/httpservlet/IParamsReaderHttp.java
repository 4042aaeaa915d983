package eu.velvevo.core.execframe.httpservlet;

import eu.velvevo.core.service.ISvcDialog;

import javax.servlet.http.HttpServletRequest;

/**
 * Fills the parameters of a dialog from an HTTP request (cdAction and param are already set).
 */
public interface IParamsReaderHttp {

  void initDialog(ISvcDialog pDialog, HttpServletRequest pRequest) throws Exception;
}
