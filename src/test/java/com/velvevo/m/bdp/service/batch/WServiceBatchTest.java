package com.velvevo.m.bdp.service.batch;

import static org.junit.Assert.assertEquals;

import com.velvevo.m.bdp.service.batch.tasks.TaskBase;
import com.velvevo.serializer.simple.IXmlWriter;

import eu.velvevo.commons.util.xml.FragmentSaxHandlerBase;
import eu.velvevo.core.universe.Universe;

import java.io.StringReader;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Test;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;

/**
 * Batch service loaded as the universe configuration declares it, run through its dialog: a sequence of steps.
 */
public class WServiceBatchTest {

  /** Test step: fails if its attribute fail is "true". */
  public static class StepTask extends TaskBase {
    boolean fFail;

    @Override
    public FragmentSaxHandlerBase initTask(WServiceBatch.TaskDef pTaskDef, HSDialogBatch pBatchDialog, Attributes pAtts) {
      fTaskDef = pTaskDef;
      fFail = "true".equals(pAtts.getValue("fail"));
      return this;
    }

    @Override
    public boolean isSynchPrefered() {
      return true;
    }

    @Override
    public void run() {
      xSetStatus(fFail ? StatusTask.Failed : StatusTask.Finished);
    }

    @Override
    public void buildRichStatus(IXmlWriter pXmlWriter) throws Exception {
      pXmlWriter.writeStartTag(fTaskDef.getLocalName());
      pXmlWriter.writeAttribute("status", getStatus().name());
      pXmlWriter.writeEndOpenTag();
      pXmlWriter.writeCloseTag(fTaskDef.getLocalName());
    }
  }

  @Test
  public void sequence() throws Exception {
    Universe vUniverse = new Universe();
    WServiceBatchLoader vLoader = new WServiceBatchLoader();
    vLoader.initLoader(vUniverse, null);
    SAXParserFactory vFactory = SAXParserFactory.newInstance();
    vFactory.setNamespaceAware(true);
    vFactory.newSAXParser().parse(new InputSource(new StringReader("<service code='batch'>"
        + "<taskDef localName='sequence' class='com.velvevo.m.bdp.service.batch.tasks.SequenceTask'/>"
        + "<taskDef localName='step' class='" + StepTask.class.getName() + "'/></service>")), vLoader);
    assertEquals("<sequence taskId='1' status='Failed'><step status='Finished'></step><step status='Failed'></step><step status='NotStarted'></step></sequence>",
        execute(vUniverse, "Execute", null, "<sequence><step/><step fail='true'/><step/></sequence>"));
    assertEquals("<sequence taskId='5' status='Failed'><step status='Failed'></step><step status='Finished'></step></sequence>",
        execute(vUniverse, "Execute", null, "<sequence haltOnError='false'><step fail='true'/><step/></sequence>"));
    assertEquals("<sequence taskId='8' status='Failed'><sequence taskId='9' status='Failed'><step status='Failed'></step>"
        + "<step status='NotStarted'></step></sequence><step status='Finished'></step></sequence>",
        execute(vUniverse, null, null, "<sequence haltOnError='false'><sequence><step fail='true'/><step/></sequence><step/></sequence>"));
    assertEquals("<sequence taskId='1' status='Failed'><step status='Finished'></step><step status='Failed'></step><step status='NotStarted'></step></sequence>",
        execute(vUniverse, "Status", "1", null));
  }

  /** Runs the dialog, returns its rich status (attributes in single quotes). */
  static String execute(Universe pUniverse, String pCdAction, String pParam, String pScript) throws Exception {
    HSDialogBatch vDialog = (HSDialogBatch) pUniverse.getService("batch").newDialog();
    vDialog.setCdAction(pCdAction);
    vDialog.setParam(pParam);
    vDialog.setParamScript(pScript);
    vDialog = (HSDialogBatch) vDialog.executeDialog();
    StringBuilder vBuf = new StringBuilder();
    vDialog.getTask().buildRichStatus(new IXmlWriter() {
      public void writeStartTag(String pName) {
        vBuf.append('<').append(pName);
      }

      public void writeAttribute(String pName, String pValue) {
        vBuf.append(' ').append(pName).append("='").append(pValue).append('\'');
      }

      public void writeEndOpenTag() {
        vBuf.append('>');
      }

      public void writeCloseTag(String pName) {
        vBuf.append("</").append(pName).append('>');
      }
    });
    return vBuf.toString();
  }
}
