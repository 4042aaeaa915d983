package com.velvevo.m.bdp.item.fs;

import com.velvevo.m.bdp.context.ContextWsp;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.copymove.SrcFeatureCopyMove;

/**
 * Node of a resource of an item (a node below a folder item). It shares the cache data of its item, and its content
 * is saved through the save module of the item with its uri in the item.
 */
public class WspSrcNodeRes extends WspSrcNodeItem {

  public WspSrcNodeRes(ISrcNode pSubSource, XItemCacheData pItemCache) {
    super(pSubSource, pItemCache);
  }

  @Override
  public WspNodeType getWspNodeType() {
    return WspNodeType.res;
  }

  @Override
  protected String xGetUriRes() {
    return getSrcUri().substring(fItemCacheData.getItemCache().getUri().length());
  }

  @Override
  public boolean removeSrc() throws Exception {
    // Only the resource goes: the item is reloaded.
    if (!getSubSrcNode().removeSrc())
      return false;
    synchronized (getWorkspace()) {
      fItemCacheData.getItemCache().reloadAfterUpdate(ContextWsp.getThreadClient());
    }
    return true;
  }

  @Override
  public void copyFrom(ISrcNode pFrom, SrcFeatureCopyMove.IIfTargetExistBehavior pIfTargetExist, Object... pOptions) throws Exception {
    SrcFeatureCopyMove.defaultCopy(pFrom, this, pIfTargetExist, pOptions);
  }

  @Override
  public void moveFrom(ISrcNode pFrom, SrcFeatureCopyMove.IIfTargetExistBehavior pIfTargetExist, Object... pOptions) throws Exception {
    SrcFeatureCopyMove.defaultMove(pFrom, this, pIfTargetExist, pOptions);
  }

  @Override
  public String toString() {
    return "<wspSrcNodeRes uri='" + getSrcUri() + "'/>";
  }
}
