/*
 * Writes the outcome of a lifecycle dialog to the HTTP response. An error held by the dialog
 * becomes a 500. Otherwise a JSON object pairs each requested uri with the item's lifecycle state,
 * read after the transition.
 */
package eu.velvevo.wsp.wspsvc.lifecycle;

import com.velvevo.src.feature.lifecycle.SrcFeatureLifeCycle;

import eu.velvevo.commons.syntax.json.JsonSerializer;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.uimoz.SenderHttpResponseBase;

import java.io.Writer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Sends the state of each item after the transition as JSON, {"refUri":"state",...}, or a 500 with the error.
 */
public class WspSvcLifeCycleSender extends SenderHttpResponseBase {

  @Override
  public void xSendDialogResult(IDialog pDialog, HttpServletRequest pReq, HttpServletResponse pResp) throws Exception {
    WspSvcLifeCycleDialog vDialog = (WspSvcLifeCycleDialog) pDialog;
    // Checked first, so a failed dialog writes neither the JSON content type nor any body.
    if (vDialog.getError() != null) {
      sendError500(vDialog.getError(), pResp);
      return;
    }
    hSetContentType(pResp, "application/json; charset=UTF-8");
    // try-with-resources closes the writer even when serializing throws.
    try (Writer vWriter = hGetWriterUTF8(pResp)) {
      JsonSerializer vJson = new JsonSerializer(vWriter).startObject();
      // Nodes and uris are paired by index, so both lists must be in the same order. The loop runs
      // over the node count: with 2 nodes, only the first 2 uris are written.
      for (int i = 0; i < vDialog.getSrcNodes().size(); i++)
        vJson.key(vDialog.getParamRefUris().get(i)).valString(SrcFeatureLifeCycle.getLcState(vDialog.getSrcNodes().get(i)));
      vJson.endObject();
    }
  }
}
