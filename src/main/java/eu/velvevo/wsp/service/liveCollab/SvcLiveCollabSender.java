/*
 * Writes the live collaboration URL and the connection token of a SvcLiveCollabDialog as one JSON
 * object, with no error branch.
 */
package eu.velvevo.wsp.service.liveCollab;

import eu.velvevo.commons.syntax.json.JsonSerializer;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.uimoz.SenderHttpResponseBase;

import java.io.Writer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Sends {"wsUrl":..,"token":..} for SvcLiveCollabDialog; the token is null when no server acknowledged the client.
 */
public class SvcLiveCollabSender extends SenderHttpResponseBase {

  @Override
  public void xSendDialogResult(IDialog pDialog, HttpServletRequest pReq, HttpServletResponse pResp) throws Exception {
    SvcLiveCollabDialog vDialog = (SvcLiveCollabDialog) pDialog;
    hSetContentType(pResp, "application/json; charset=UTF-8");
    try (Writer vWriter = hGetWriterUTF8(pResp)) {
      JsonSerializer vJson = new JsonSerializer(vWriter).startObject();
      // Both values are written with valString, so a null URL or token appears in the JSON in the
      // way the serializer writes a null string.
      vJson.key("wsUrl").valString(vDialog.getLiveCollabWsUrl());
      vJson.key("token").valString(vDialog.getConnectResponseToken());
      vJson.endObject();
    }
  }
}
