/*
 * Writes the outcome of an admin pack dialog as JSON text over HTTP. The content type and UTF-8
 * writer are set before any branch, so every outcome shares one writer, which the finally block
 * closes. An exception message on the dialog takes priority over its action code; otherwise the
 * action code picks what is serialized.
 */
package eu.velvevo.uimoz.services;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.syntax.json.JsonSerializer;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.uimoz.SenderHttpResponseBase;
import eu.velvevo.wsp.pack.IPack;
import eu.velvevo.wsp.service.adminpack.SvcAdminPackDialog;

import java.io.Writer;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Envoi du résultat d'un dialogue du service SvcAdminPack
 */
public class SvcAdminPackSender extends SenderHttpResponseBase {

	@Override
	public void xSendDialogResult(IDialog pDialog, HttpServletRequest pReq, HttpServletResponse pResp) throws Exception {
		SvcAdminPackDialog vDialog = (SvcAdminPackDialog)pDialog;
		hSetContentType(pResp, "text/plain; charset=UTF-8");
		Writer vWriter = hGetWriterUTF8(pResp);
		JsonSerializer vJsonWriter = new JsonSerializer(vWriter);
		try {
			String vCdAction = vDialog.getCdAction();
			if(vDialog.getMessageException() != null) {
				pResp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
				vJsonWriter.startObject();
				vJsonWriter.key("error").valBoolean(true);
				vJsonWriter.key("msgLog").val(vDialog.getMessageException());
				vJsonWriter.endObject();
			}
			else if(vCdAction.equals("ListPacks")) {
				pResp.setStatus(HttpServletResponse.SC_OK);
				// ListPacks replies with a JSON array holding one value per pack returned by the
				// repository's pack manager.
				List<IPack> vListPacks = vDialog.getRepository().getPackMgr().listAllPacks(null);
				vJsonWriter.startArray();
				for(IPack vPack : vListPacks) {
					vJsonWriter.val(vPack);
				}
				vJsonWriter.endArray();
			}
			else if(vCdAction.equals("UninstallPack")) {
				// UninstallPack sends only a 200 status with an empty body.
				pResp.setStatus(HttpServletResponse.SC_OK);
			}
			else {
				// Any other action replies with an object holding the dialog's pack under the key
				// pack.
				pResp.setStatus(HttpServletResponse.SC_OK);
				vJsonWriter.startObject();
				vJsonWriter.key("pack").val(vDialog.getPack());
				vJsonWriter.endObject();
			}
		}
		catch(Exception e) {
			// A serialization failure sets status 500 and is logged instead of rethrown, so the
			// caller sees a normal return.
			pResp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			LogMgr.publishException(e);
		}
		finally {
			vWriter.close();
		}
	}

}
