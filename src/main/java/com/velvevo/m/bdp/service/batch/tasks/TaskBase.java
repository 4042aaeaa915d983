/*
 * Shared base for batch tasks that holds the task definition, the dialog, the id and the status,
 * and records an end time once a task reaches a final status.
 */
package com.velvevo.m.bdp.service.batch.tasks;

import com.velvevo.m.bdp.service.batch.HSDialogBatch;
import com.velvevo.m.bdp.service.batch.ITask;
import com.velvevo.m.bdp.service.batch.WServiceBatch;

import eu.velvevo.commons.util.xml.FragmentSaxHandlerBase;

public abstract class TaskBase extends FragmentSaxHandlerBase implements ITask {

  protected WServiceBatch.TaskDef fTaskDef;
  protected HSDialogBatch fDialog;
  protected String fId = null;
  /**
   * It is volatile, so a status set by the running thread is seen by threads that poll getStatus.
   */
  protected volatile StatusTask fStatus = StatusTask.NotStarted;
  /**
   * Stays -1 until Finished or Failed is set.
   */
  protected long fEndTime = -1;

  @Override
  public String getId() {
    return fId;
  }

  @Override
  public void setId(String pId) {
    fId = pId;
  }

  @Override
  public StatusTask getStatus() {
    return fStatus;
  }

  @Override
  public long getEndTime() {
    return fEndTime;
  }

  protected void xSetStatus(StatusTask pNewStatus) {
    if (pNewStatus == StatusTask.Finished || pNewStatus == StatusTask.Failed) {
      fEndTime = System.currentTimeMillis();
    }
    fStatus = pNewStatus;
  }

}
