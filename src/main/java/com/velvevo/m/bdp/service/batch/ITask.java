package com.velvevo.m.bdp.service.batch;

import com.velvevo.serializer.simple.IXmlWriter;

import eu.velvevo.commons.util.xml.FragmentSaxHandlerBase;

import org.xml.sax.Attributes;

/**
 * Task of a batch script: built from its element by WServiceBatch, then run once; its status can be polled.
 */
public interface ITask extends Runnable {

  /** Life of a task: NotStarted, Pending while it runs, then Finished or Failed. */
  public enum StatusTask {
    NotStarted, Pending, Finished, Failed
  }

  public String getId();

  public void setId(String pId);

  public StatusTask getStatus();

  /** Time the task ended (Finished or Failed), -1 before. */
  public long getEndTime();

  /** Reads the task's element; returns the handler of the element's children. */
  public FragmentSaxHandlerBase initTask(WServiceBatch.TaskDef pTaskDef, HSDialogBatch pBatchDialog, Attributes pAtts);

  /** True if the task had better run in the thread of the request. */
  public boolean isSynchPrefered();

  /** Writes the status of the task (and of its sub-tasks) as an element. */
  public void buildRichStatus(IXmlWriter pXmlWriter) throws Exception;
}
