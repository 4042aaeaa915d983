package com.velvevo.src.feature.refresh;

import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.aspect.SrcAspectDef;

/**
 * Source that can bring itself up to date.
 */
public interface IRefreshAspect {

  public static final ISrcAspectDef<IRefreshAspect> TYPE = new SrcAspectDef<>(IRefreshAspect.class);

  /** @return true if the source is up to date and still usable. */
  public boolean refresh() throws Exception;
}
