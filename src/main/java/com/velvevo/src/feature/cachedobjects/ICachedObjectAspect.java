package com.velvevo.src.feature.cachedobjects;

import com.velvevo.src.aspect.ISrcAspectDef;

/**
 * Source keeping objects built from its content (DOM...) in a cache. Each kind of object has its
 * own aspect definition of class ICachedObjectAspect.
 */
public interface ICachedObjectAspect {

  /** @param pCheckUpdates true to rebuild the object if the content changed. */
  public Object getCachedObject(ISrcAspectDef<ICachedObjectAspect> pCacheDef, boolean pCheckUpdates) throws Exception;
}
