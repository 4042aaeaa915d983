/*
 * Serializes the result of an admin user dialog into an HTTP response chosen by its action code. A
 * dialog error ends in a 500 reply before the action is examined. RightsCurrentUser writes
 * plain-text flags, while the user-reading actions write JSON through a UTF-8 writer and log
 * serialization failures as a 500. An unknown action code also yields a 500 naming it.
 */
package eu.velvevo.uimoz.services;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.log.LogMsg;
import eu.velvevo.commons.syntax.cdm.CdmObjectBuilder;
import eu.velvevo.commons.syntax.json.JsonSerializer;
import eu.velvevo.commons.user.IUser;
import eu.velvevo.commons.user.IUserMgr;
import eu.velvevo.commons.user.IUserUpdater;
import eu.velvevo.commons.util.lang.Options;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.uimoz.SenderHttpResponseBase;
import eu.velvevo.wsp.service.adminuser.SvcAdminUserDialog;

import java.io.Writer;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Envoi du résultat d'un dialogue du service SvcAdminUser
 */
public class SvcAdminUserSender extends SenderHttpResponseBase {

	@Override
	public void xSendDialogResult(IDialog pDialog, HttpServletRequest pReq, HttpServletResponse pResp) throws Exception {
		SvcAdminUserDialog vDialog = (SvcAdminUserDialog) pDialog;
		if(vDialog.getError() != null) {
			sendError500(vDialog.getError(), pResp);
			return;
		}
		String vCdAction = pDialog.getCdAction();
		// Each comparison puts the literal first, so a null action code falls through to the
		// unknown-action error instead of throwing.
		if("RightsCurrentUser".equals(vCdAction)) {
			hSetContentType(pResp, "text/plain; charset=UTF-8");
			Writer vWriter = pResp.getWriter();

			// Flags are written one after another: an updatable super admin reads "admin
			// userUpdt", while an updatable non-admin reads " userUpdt" with a leading space.
			if(pDialog.getContextUser().isSuperAdmin()) {
				vWriter.write("admin");
			}
			IUserMgr vUserMgr = pDialog.getUniverse().getUserMgr();
			// Each guard is checked before the next call, so a universe without a user manager or
			// without an IUserUpdater adaptation just omits the flag.
			if(vUserMgr != null && vUserMgr.getAdapted(IUserUpdater.class) != null && vUserMgr.getAdapted(IUserUpdater.class).isUserUpdatable(pDialog.getContextUser())) {
				vWriter.write(' ');
				vWriter.write("userUpdt");
			}
		}
		else if("CurrentUser".equals(vCdAction) || "UpdateCurrentUser".equals(vCdAction)) {
			hSetContentType(pResp, "text/plain; charset=UTF-8");
			Writer vWriter = hGetWriterUTF8(pResp);
			try {
				JsonSerializer vJsonWriter = new JsonSerializer(vWriter);
				// Both CurrentUser and UpdateCurrentUser return the dialog's current user as JSON,
				// written without options.
				vDialog.getCurrentUser().writeToJson(vJsonWriter);
			}
			catch(Exception e) {
				pResp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
				LogMgr.publishException(e);
			}
			finally {
				vWriter.close();
			}
		}
		else if("Display".equals(vCdAction)) {
			hSetContentType(pResp, "text/plain; charset=UTF-8");
			Writer vWriter = hGetWriterUTF8(pResp);
			String vOptionsStr = pReq.getParameter("options");
			// The optional options parameter is parsed as CDM into a map, or left null when
			// absent. Parsing sits outside the try, so a malformed value escapes this method
			// instead of being logged.
			Map<String, Object> vOptions = (vOptionsStr != null ? ((Map<String, Object>) CdmObjectBuilder.parseCdm(vOptionsStr)) : null);
			try {
				JsonSerializer vJsonWriter = new JsonSerializer(vWriter);
				vJsonWriter.startObject();
				
				IUser vUser = vDialog.getCurrentUser();
				// Without a current user the reply is an empty JSON object.
				if(vUser != null) {
					vJsonWriter.key("user");
					vUser.writeToJson(vJsonWriter, Options.mapToOptions(vOptions));
				}
				
				vJsonWriter.endObject();
				vWriter.close();
			}
			catch(Exception e) {
				pResp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
				LogMgr.publishException(e);
			}
			finally {
				vWriter.close();
			}
		}
		else if("List".equals(vCdAction) || "Create".equals(vCdAction) || "Update".equals(vCdAction) || "Drop".equals(vCdAction)) {
			hSetContentType(pResp, "text/plain; charset=UTF-8");
			Writer vWriter = hGetWriterUTF8(pResp);
			String vOptionsStr = pReq.getParameter("options");
			Map<String, Object> vOptions = (vOptionsStr != null ? ((Map<String, Object>) CdmObjectBuilder.parseCdm(vOptionsStr)) : null);
			try {
				JsonSerializer vJsonWriter = new JsonSerializer(vWriter);
				vJsonWriter.startObject();
				
				List<IUser> vList = vDialog.getListUsers();
				// A null list leaves the object empty; otherwise the users go under userList, each
				// written with the same options.
				if(vList != null) {
					vJsonWriter.key("userList");
					vJsonWriter.startArray();
					for(IUser vUser : vList) {
						vUser.writeToJson(vJsonWriter, Options.mapToOptions(vOptions));
					}
					vJsonWriter.endArray();
				}
				
				vJsonWriter.endObject();
				vWriter.close();
			}
			catch(Exception e) {
				pResp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
				LogMgr.publishException(e);
			}
			finally {
				vWriter.close();
			}
		}
		else {
			sendError500(new LogMsg("Dialog unknown : " + vCdAction), pResp);
		}
	}
}
