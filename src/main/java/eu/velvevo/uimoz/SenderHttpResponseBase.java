package eu.velvevo.uimoz;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.core.dialog.IDialog;

import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Base of the senders that write the result of a dialog into an HTTP response.
 */
public abstract class SenderHttpResponseBase {

  public abstract void xSendDialogResult(IDialog pDialog, HttpServletRequest pReq, HttpServletResponse pResp) throws Exception;

  protected void hSetContentType(HttpServletResponse pResp, String pContentType) {
    pResp.setContentType(pContentType);
  }

  /** Writer in UTF-8 over the response body; the caller closes it. */
  protected Writer hGetWriterUTF8(HttpServletResponse pResp) throws Exception {
    return new OutputStreamWriter(pResp.getOutputStream(), StandardCharsets.UTF_8);
  }

  /** Answers 500 with the message and its details as text. */
  protected void sendError500(ILogMsg pMsg, HttpServletResponse pResp) throws Exception {
    pResp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
    hSetContentType(pResp, "text/plain; charset=UTF-8");
    try (Writer vWriter = hGetWriterUTF8(pResp)) {
      vWriter.write(pMsg.readAsTextFormat(true));
    }
  }
}
