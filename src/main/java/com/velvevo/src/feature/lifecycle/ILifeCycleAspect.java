package com.velvevo.src.feature.lifecycle;

import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.aspect.SrcAspectDef;

/**
 * Life cycle state of a source: the state, when and by whom it was set.
 */
public interface ILifeCycleAspect {

  public static final ISrcAspectDef<ILifeCycleAspect> TYPE = new SrcAspectDef<>(ILifeCycleAspect.class, SrcAspectDef.READ_META, 1);

  public String getLcState();

  public long getLcDate();

  public String getLcBy();

  public void updateLc(String pNewState, long pDate, String pBy, Object... pOptions);
}
