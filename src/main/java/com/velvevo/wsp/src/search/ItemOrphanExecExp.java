/*
 * Tests whether a workspace node is an item with no first pointer recorded in its cache; resources
 * and other non-item nodes never match. init keeps nothing, since the criterion takes no argument.
 */
package com.velvevo.wsp.src.search;

import com.velvevo.m.bdp.item.fs.XItemCache;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.search.ISearchContext;
import com.velvevo.src.search.ISearchExecutableExp;
import com.velvevo.src.search.ISearchExecutor;
import com.velvevo.wsp.src.search.exp.ItemOrphan;

/**
 * Implantation de {@link ItemOrphan}: items that no item points to.
 */
public class ItemOrphanExecExp extends ItemExecExpBase {

  public ItemOrphanExecExp(ISearchExecutor pExecutor) {
    super(pExecutor);
  }

  public ISearchExecutableExp init(ItemOrphan pExp, ISearchExecutor.IMakeExecutableExpContext pMakeContext) {
    return this;
  }

  @Override
  protected boolean xMatchNode(ISrcNode pNode, ISearchContext.ISearchContextInternal pContext) throws Exception {
    XItemCache vCache = xGetItemCache(pNode);
    if (vCache == null)
      return false;
    // The pointer is read while holding the monitor of the cache's workspace object.
    synchronized (vCache.getWsp()) {
      return vCache.getFirstPointer() == null;
    }
  }
}
