package com.velvevo.src.feature.copymove;

import com.velvevo.src.ISrcContent;
import com.velvevo.src.ISrcNode;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * Copy and move of nodes. The target's ICopyMoveAspect does the work when it has one, otherwise
 * the default copy goes through the streams and the children.
 */
public class SrcFeatureCopyMove {

  /** What to do when the target exists. */
  public enum IfTargetExist {
    /** The target is removed and replaced by the source. */
    replace,
    /** The source children are copied into the existing target. */
    mergeChildren,
    /** Nothing is done. */
    skip,
    /** The operation is done on another target, given by getNewTarget. */
    changeTarget
  }

  /**
   * Decides what to do when the target of a copy or move exists (status &gt; 0).
   */
  public interface IIfTargetExistBehavior {
    public IfTargetExist onTargetExist(ISrcNode pFrom, ISrcNode pTarget, int pTargetStatus) throws Exception;

    /** Other target, when onTargetExist answered changeTarget. */
    public ISrcNode getNewTarget(ISrcNode pFrom, ISrcNode pTarget, int pTargetStatus) throws Exception;
  }

  public static void copy(ISrcNode pFrom, ISrcNode pTarget, IIfTargetExistBehavior pIfTargetExist, Object... pOptions) throws Exception {
    xCopyMove(pFrom, pTarget, pIfTargetExist, false, pOptions);
  }

  public static void move(ISrcNode pFrom, ISrcNode pTarget, IIfTargetExistBehavior pIfTargetExist, Object... pOptions) throws Exception {
    xCopyMove(pFrom, pTarget, pIfTargetExist, true, pOptions);
  }

  /** Copies the file content or the folder and its children (each child through {@link #copy}). */
  public static void defaultCopy(ISrcNode pFrom, ISrcNode pTarget, IIfTargetExistBehavior pIfTargetExist, Object... pOptions) throws Exception {
    xCopy(pFrom, pTarget, pIfTargetExist, false, pOptions);
  }

  /** Copies as defaultCopy (children through {@link #move}), then removes the source. */
  public static void defaultMove(ISrcNode pFrom, ISrcNode pTarget, IIfTargetExistBehavior pIfTargetExist, Object... pOptions) throws Exception {
    xCopy(pFrom, pTarget, pIfTargetExist, true, pOptions);
  }

  /** Copy (or move) through the target's ICopyMoveAspect, else the default one. */
  protected static void xCopyMove(ISrcNode pFrom, ISrcNode pTarget, IIfTargetExistBehavior pIfTargetExist, boolean pMove, Object... pOptions) throws Exception {
    ICopyMoveAspect vCopyMove = pTarget.getAspect(ICopyMoveAspect.TYPE);
    if (vCopyMove == null)
      xCopy(pFrom, pTarget, pIfTargetExist, pMove, pOptions);
    else if (pMove)
      vCopyMove.moveFrom(pFrom, pIfTargetExist, pOptions);
    else
      vCopyMove.copyFrom(pFrom, pIfTargetExist, pOptions);
  }

  /** Default copy (or move); nothing is done on pTarget on skip or changeTarget. */
  protected static void xCopy(ISrcNode pFrom, ISrcNode pTarget, IIfTargetExistBehavior pIfTargetExist, boolean pMove, Object... pOptions) throws Exception {
    int vFromStatus = pFrom.getContentStatus();
    int vTargetStatus = pTarget.getContentStatus();
    if (vTargetStatus > 0) {
      switch (pIfTargetExist.onTargetExist(pFrom, pTarget, vTargetStatus)) {
        case skip:
          return;
        case changeTarget:
          xCopyMove(pFrom, pIfTargetExist.getNewTarget(pFrom, pTarget, vTargetStatus), pIfTargetExist, pMove, pOptions);
          return;
        case mergeChildren:
          if (vTargetStatus == vFromStatus)
            break;
        case replace:
          pTarget.removeSrc();
      }
    }
    if (vFromStatus == ISrcContent.CONTENTSTATUS_EXIST) {
      try (InputStream vIn = pFrom.newInputStream(false); OutputStream vOut = pTarget.newOutputStream(false)) {
        vIn.transferTo(vOut);
      }
    } else if (vFromStatus == ISrcContent.CONTENTSTATUS_EXIST_NOCONTENT) {
      pTarget.createAsFolder();
      List<ISrcNode> vChildren = pFrom.listChildrenNodes(null);
      if (vChildren != null) {
        for (ISrcNode vChild : vChildren)
          xCopyMove(vChild, pTarget.findNodeChild(vChild.getContentName()), pIfTargetExist, pMove, pOptions);
      }
    }
    if (pMove)
      pFrom.removeSrc();
  }
}
