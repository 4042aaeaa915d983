package com.velvevo.src.feature.tasks;

import com.velvevo.src.act.IAct;
import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.aspect.SrcAspectDef;

/**
 * Act that is a task: it has a deadline, an execution date and who completed it.
 */
public interface ISrcTask extends IAct {

  public static final ISrcAspectDef<ISrcTask> TYPE = new SrcAspectDef<>(ISrcTask.class);

  /** Field: deadline (long). */
  public static final String DATAKEY_DEADLINE = "deadline";

  public long getDeadline();

  public void setDeadline(long pDt);

  public long getExecutionDt();

  public void setExecutionDt(long pDt);

  public String getCompletedBy();

  public void setCompletedBy(String pBy);
}
