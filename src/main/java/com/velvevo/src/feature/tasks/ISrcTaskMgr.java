package com.velvevo.src.feature.tasks;

import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.aspect.SrcAspectDef;

/**
 * Manager of the tasks of a workspace.
 */
public interface ISrcTaskMgr {

  public static final ISrcAspectDef<ISrcTaskMgr> TYPE = new SrcAspectDef<>(ISrcTaskMgr.class);

  /** Creates a pending task named pName in the workspace. */
  public ISrcTask createTask(String pName) throws Exception;
}
