package com.velvevo.src.feature.tasks;

import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.aspect.SrcAspectDef;

import java.util.Iterator;

/**
 * Source holding tasks, found according to options (name/value pairs).
 */
public interface ISrcTaskHandler {

  public static final ISrcAspectDef<ISrcTaskHandler> TYPE = new SrcAspectDef<>(ISrcTaskHandler.class);

  public int countTasks(Object... pOptions);

  public Iterator<ISrcTask> scanTasks(Object... pOptions);
}
