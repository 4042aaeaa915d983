/*
 * Writes the result of a SvcCommentDialog as JSON. An error in the dialog replaces the whole body
 * with a 500 response. Otherwise the body holds the success flag and the end time stamp, then
 * either a map telling whether each requested source exists, for Check, or the comment threads
 * grouped by refUri.
 */
package eu.velvevo.wsp.service.comment;

import com.velvevo.src.ISrcContent;
import com.velvevo.src.ISrcNode;

import eu.velvevo.commons.syntax.json.JsonSerializer;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.uimoz.SenderHttpResponseBase;

import java.io.Writer;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Sends a comment dialog as JSON: {"ok":..,"ts":..,"comments":{refUri:[thread..]}}, or for Check
 * {"ok":..,"ts":..,"srcs":{refUri:exists}}; a dialog error gives a 500.
 */
public class SvcCommentSender extends SenderHttpResponseBase {

  @Override
  public void xSendDialogResult(IDialog pDialog, HttpServletRequest pReq, HttpServletResponse pResp) throws Exception {
    SvcCommentDialog vDialog = (SvcCommentDialog) pDialog;
    // An error sends the 500 response and no JSON at all.
    if (vDialog.getError() != null) {
      sendError500(vDialog.getError(), pResp);
      return;
    }
    hSetContentType(pResp, "application/json; charset=UTF-8");
    try (Writer vWriter = hGetWriterUTF8(pResp)) {
      JsonSerializer vJson = new JsonSerializer(vWriter);
      vJson.startObject().key("ok").valBoolean(vDialog.getSucessfullRequest()).key("ts").val(vDialog.getEndDialogTimeStamp());
      if (SvcCommentDialog.CDACTION_CHECK.equals(vDialog.getCdAction())) {
        vJson.key("srcs").startObject();
        List<ISrcNode> vNodes = vDialog.getSrcNodes();
        // The i-th node is paired with the i-th requested refUri, so getSrcNodes must follow the
        // order of getParamRefUris; a null list gives an empty srcs object.
        for (int i = 0; vNodes != null && i < vNodes.size(); i++) {
          ISrcNode vNode = vNodes.get(i);
          // A source counts as existing when its node was found and its content status is not
          // CONTENTSTATUS_NULL.
          vJson.key(vDialog.getParamRefUris().get(i)).valBoolean(vNode != null && vNode.getContentStatus() != ISrcContent.CONTENTSTATUS_NULL);
        }
      } else {
        vJson.key("comments").startObject();
        if (vDialog.getComments() != null) {
          for (Map.Entry<String, List<CommentThread>> vEntry : vDialog.getComments().entrySet()) {
            vJson.key(vEntry.getKey()).startArray();
            for (CommentThread vThread : vEntry.getValue()) vThread.toJson(vJson);
            vJson.endArray();
          }
        }
      }
      // The first endObject closes srcs or comments, and the second closes the top-level object.
      vJson.endObject().endObject();
    }
  }
}
