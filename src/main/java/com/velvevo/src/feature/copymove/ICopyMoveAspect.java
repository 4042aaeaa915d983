package com.velvevo.src.feature.copymove;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.aspect.SrcAspectDef;

/**
 * Node that copies or moves another node onto itself with its own means.
 */
public interface ICopyMoveAspect {

  public static final ISrcAspectDef<ICopyMoveAspect> TYPE = new SrcAspectDef<>(ICopyMoveAspect.class, SrcAspectDef.BIJECTION | SrcAspectDef.WRITE_CONTENT, 4);

  public void copyFrom(ISrcNode pFrom, SrcFeatureCopyMove.IIfTargetExistBehavior pIfTargetExist, Object... pOptions) throws Exception;

  public void moveFrom(ISrcNode pFrom, SrcFeatureCopyMove.IIfTargetExistBehavior pIfTargetExist, Object... pOptions) throws Exception;
}
