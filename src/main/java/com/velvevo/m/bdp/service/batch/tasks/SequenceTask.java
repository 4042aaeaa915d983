/*
 * Runs a list of child tasks one after another and reports one combined status. While the batch
 * XML is parsed, each nested element becomes a child task through the service, and run later
 * executes the children in that same order. The sequence fails if any child fails or throws, and
 * by default it stops at the first failure.
 */
package com.velvevo.m.bdp.service.batch.tasks;

import com.velvevo.m.bdp.service.batch.HSDialogBatch;
import com.velvevo.m.bdp.service.batch.ITask;
import com.velvevo.m.bdp.service.batch.WServiceBatch;
import com.velvevo.serializer.simple.IXmlWriter;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.util.xml.FragmentSaxHandlerBase;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;

public class SequenceTask extends TaskBase {

  protected boolean fHaltOnError = true;
  protected List<ITask> fSubGen = new ArrayList<ITask>();

  @Override
  public FragmentSaxHandlerBase initTask(WServiceBatch.TaskDef pTaskDef, HSDialogBatch pBatchDialog, Attributes pAtts) {
    fTaskDef = pTaskDef;
    fDialog = pBatchDialog;
    String vStop = pAtts.getValue("haltOnError");
    // Only the exact string "false" turns halting off; an absent attribute or any other value,
    // such as "False", keeps it on.
    fHaltOnError = vStop == null || !vStop.equals("false");
    return this;
  }

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    // A null result means the service made no task for this element, so nothing is added to the
    // sequence.
    ITask vTask = fDialog.getService().startTask(this, fDialog, pUri, pLocalName, pQName, pAttributes);
    if (vTask != null) {
      fSubGen.add(vTask);
    }
    return false;
  }

  @Override
  public boolean isSynchPrefered() {
    // The result is true only when every child prefers synchronous running, so an empty sequence
    // gives true.
    for (int i = 0; i < fSubGen.size(); i++) {
      if (!fSubGen.get(i).isSynchPrefered()) {
        return false;
      }
    }
    return true;
  }

  @Override
  public void run() {
    xSetStatus(StatusTask.Pending);
    StatusTask vEndStatus = StatusTask.Finished;
    try {
      for (int i = 0; i < fSubGen.size(); i++) {
        ITask vSubGen = fSubGen.get(i);
        vSubGen.run();
        // Only the first failure changes the end status; with halting off, later children still
        // run and the status stays Failed.
        if (vEndStatus == StatusTask.Finished && vSubGen.getStatus() == StatusTask.Failed) {
          vEndStatus = StatusTask.Failed;
          // Returning here still passes through finally, so the status becomes Failed and the
          // remaining children never run.
          if (fHaltOnError) return;
        }
      }
    } catch (Exception e) {
      LogMgr.publishException(e);
      vEndStatus = StatusTask.Failed;
    } finally {
      xSetStatus(vEndStatus);
    }
  }

  @Override
  public void buildRichStatus(IXmlWriter pXmlWriter) throws Exception {
    pXmlWriter.writeStartTag(fTaskDef.getLocalName());
    pXmlWriter.writeAttribute("taskId", fId);
    pXmlWriter.writeAttribute("status", getStatus().name());
    pXmlWriter.writeEndOpenTag();
    // Child statuses are nested inside this task's element, in run order.
    for (int i = 0; i < fSubGen.size(); i++) {
      fSubGen.get(i).buildRichStatus(pXmlWriter);
    }
    pXmlWriter.writeCloseTag(fTaskDef.getLocalName());
  }

  public boolean isHaltOnError() {
    return fHaltOnError;
  }

  public void setHaltOnError(boolean pHaltOnError) {
    fHaltOnError = pHaltOnError;
  }
}
