/*
 * Writes the batch dialog's outcome to the HTTP response. An error becomes a 500; otherwise the
 * task's rich status is streamed as UTF-8 XML by adapting the IXmlWriter callbacks to a StAX
 * writer.
 */
package com.velvevo.m.bdp.service.batch;

import com.velvevo.serializer.simple.IXmlWriter;

import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.uimoz.SenderHttpResponseBase;

import java.io.Writer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamWriter;

/**
 * Sends the rich status of the task of HSDialogBatch as XML, or a 500 on error.
 */
public class HSDialogBatchSender extends SenderHttpResponseBase {

  @Override
  public void xSendDialogResult(IDialog pDialog, HttpServletRequest pReq, HttpServletResponse pResp) throws Exception {
    HSDialogBatch vDialog = (HSDialogBatch) pDialog;
    // Checked before the task is touched, since on error fTask may never have been set.
    if (vDialog.getError() != null) {
      sendError500(vDialog.getError(), pResp);
      return;
    }
    hSetContentType(pResp, "text/xml; charset=UTF-8");
    try (Writer vWriter = hGetWriterUTF8(pResp)) {
      final XMLStreamWriter vXml = XMLOutputFactory.newInstance().createXMLStreamWriter(vWriter);
      vDialog.getTask().buildRichStatus(new IXmlWriter() {
        public void writeStartTag(String pName) throws Exception {
          vXml.writeStartElement(pName);
        }

        public void writeAttribute(String pName, String pValue) throws Exception {
          vXml.writeAttribute(pName, pValue);
        }

        // StAX closes a start tag on its own at the next write, so nothing is needed here.
        public void writeEndOpenTag() {
        }

        public void writeCloseTag(String pName) throws Exception {
          // pName is ignored because writeEndElement closes the innermost open element, so the
          // calls must nest properly.
          vXml.writeEndElement();
        }
      });
      // Pushes buffered StAX output into the writer before the try block closes it.
      vXml.flush();
    }
  }
}
