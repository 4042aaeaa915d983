/*
 * Turns a finished admin ODB dialog into an HTTP response: a dialog exception message becomes a
 * 500 reply, and a Browse action streams XML that the dialog writes straight to the response body.
 */
package eu.velvevo.uimoz.services;

import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.uimoz.SenderHttpResponseBase;
import eu.velvevo.wspodb.service.adminodb.SvcAdminOdbDialog;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Envoi du résultat d'un dialogue du service SvcAdminOdb
 */
public class SvcAdminOdbSender extends SenderHttpResponseBase {

	@Override
	public void xSendDialogResult(IDialog pDialog, HttpServletRequest pReq, HttpServletResponse pResp) throws Exception {
		SvcAdminOdbDialog vDialog = (SvcAdminOdbDialog)pDialog;
		if(vDialog.getMessageException() != null) {
			sendError500(vDialog.getMessageException(), pResp);
			return;
		}
		String vCdAction = vDialog.getCdAction();
		// Any other action writes nothing, and the action code must not be null here or equals
		// throws.
		if(vCdAction.equals("Browse")) {
			hSetContentType(pResp, "text/xml; charset=UTF-8");
			vDialog.executeBrowse(pResp.getOutputStream());
		}
	}

}
