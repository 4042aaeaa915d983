package com.velvevo.src.feature.history;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.aspect.SrcAspectDef;

import java.util.Map;

/**
 * Trashed or historical node that can be restored as the live node.
 */
public interface IRestoreNodeAspect {

  public static final ISrcAspectDef<IRestoreNodeAspect> TYPE = new SrcAspectDef<>(IRestoreNodeAspect.class, SrcAspectDef.BIJECTION | SrcAspectDef.WRITE_CONTENT, 4);

  /** @return the restored live node. */
  public ISrcNode restoreNode(Map<String, Object> pOptions) throws Exception;
}
