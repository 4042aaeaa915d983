package com.velvevo.m.bdp.service.batch;

import eu.velvevo.commons.log.ILogMsg.LogType;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.util.xml.FragmentSaxHandlerBase;
import eu.velvevo.core.service.ISvcDialog;
import eu.velvevo.core.service.SvcBase;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicLong;

import org.xml.sax.Attributes;

/**
 * Batch service: builds the tasks of a script from their elements (registry of TaskDef by local name), runs them
 * and keeps the root tasks by id for their status, until an hour after their end.
 */
public class WServiceBatch extends SvcBase {

  /** Code of the universe service (an Executor) that runs the tasks not run in the request's thread. */
  public static final String EXECUTOR = "executor";

  protected static final long sKeepEndedTasks = 3600000;

  protected final Map<String, TaskDef> fTaskDefs = new ConcurrentHashMap<>();

  protected final Map<String, ITask> fTasks = new ConcurrentHashMap<>();

  protected final AtomicLong fLastId = new AtomicLong();

  /** Task class of an element local name. */
  public static class TaskDef {

    protected final String fLocalName;

    protected final Class<? extends ITask> fTaskClass;

    public TaskDef(String pLocalName, Class<? extends ITask> pTaskClass) {
      fLocalName = pLocalName;
      fTaskClass = pTaskClass;
    }

    public String getLocalName() {
      return fLocalName;
    }
  }

  public void addTaskDef(TaskDef pTaskDef) {
    fTaskDefs.put(pTaskDef.getLocalName(), pTaskDef);
  }

  /**
   * Builds the task of an element read by pParent (null: the root element of the script, read by the dialog). The
   * element's children go to the task's handler. An unknown element gives null and its subtree is skipped.
   */
  public ITask startTask(ITask pParent, HSDialogBatch pDialog, String pUri, String pLocalName, String pQName, Attributes pAtts) throws Exception {
    TaskDef vDef = fTaskDefs.get(pLocalName);
    if (vDef == null) {
      LogMgr.publishException("Unknown task '" + pQName + "' skipped.", LogType.Warning);
      return null;
    }
    ITask vTask = vDef.fTaskClass.getDeclaredConstructor().newInstance();
    vTask.setId(String.valueOf(fLastId.incrementAndGet()));
    FragmentSaxHandlerBase vHandler = vTask.initTask(vDef, pDialog, pAtts);
    (pParent != null ? (FragmentSaxHandlerBase) pParent : pDialog.fRootHandler).setSubHandler(vHandler);
    return vTask;
  }

  /** Keeps the root task for its status and runs it, in this thread if it prefers, else on the executor. */
  public void runTask(ITask pTask) {
    long vLimit = System.currentTimeMillis() - sKeepEndedTasks;
    for (Iterator<ITask> vIt = fTasks.values().iterator(); vIt.hasNext();) {
      long vEnd = vIt.next().getEndTime();
      if (vEnd != -1 && vEnd < vLimit) vIt.remove();
    }
    fTasks.put(pTask.getId(), pTask);
    if (pTask.isSynchPrefered()) {
      pTask.run();
    } else {
      ((Executor) fUniverse.getService(EXECUTOR)).execute(pTask);
    }
  }

  /** The root task of this id, null if unknown or forgotten. */
  public ITask getTask(String pId) {
    return fTasks.get(pId);
  }

  @Override
  public ISvcDialog newDialog() {
    return new HSDialogBatch(this);
  }
}
