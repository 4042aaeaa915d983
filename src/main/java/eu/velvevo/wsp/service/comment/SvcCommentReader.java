/*
 * Copies the comment request parameters into a SvcCommentDialog; refUris and timeStamp are set
 * only when present, so the dialog keeps its own values otherwise.
 */
package eu.velvevo.wsp.service.comment;

import eu.velvevo.core.execframe.httpservlet.IParamsReaderHttp;
import eu.velvevo.core.service.ISvcDialog;

import java.util.ArrayList;
import java.util.Arrays;

import javax.servlet.http.HttpServletRequest;

/**
 * Reads the parameters of a comment dialog: refUri (repeatable), oriPath, text and timeStamp (ms).
 */
public class SvcCommentReader implements IParamsReaderHttp {

  @Override
  public void initDialog(ISvcDialog pDialog, HttpServletRequest pRequest) throws Exception {
    SvcCommentDialog vDialog = (SvcCommentDialog) pDialog;
    String[] vRefUris = pRequest.getParameterValues("refUri");
    // The refUris are copied into a new ArrayList so the dialog can change the list.
    if (vRefUris != null) vDialog.setParamRefUris(new ArrayList<String>(Arrays.asList(vRefUris)));
    vDialog.setParamOriPath(pRequest.getParameter("oriPath"));
    vDialog.setParamText(pRequest.getParameter("text"));
    String vTimeStamp = pRequest.getParameter("timeStamp");
    // The value is parsed as a decimal long; a non-numeric timeStamp makes initDialog throw a
    // NumberFormatException.
    if (vTimeStamp != null) vDialog.setParamTimeStamp(Long.parseLong(vTimeStamp));
  }
}
