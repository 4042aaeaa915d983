/*
 * Matches item nodes whose public status lies within bounds given by two functions, evaluated
 * again for each node. Non-item nodes never match.
 */
package com.velvevo.wsp.src.search;

import com.velvevo.m.bdp.item.fs.XItemCache;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.search.ISearchContext;
import com.velvevo.src.search.ISearchExecutableExp;
import com.velvevo.src.search.ISearchExecutor;
import com.velvevo.src.search.ISearchFunction;
import com.velvevo.wsp.src.search.exp.ItemStatus;

/**
 * Implantation de {@link ItemStatus}: items whose status is between the min and the max (included).
 */
public class ItemStatusExecExp extends ItemExecExpBase {

  protected ISearchFunction fItemStatusMin;

  protected ISearchFunction fItemStatusMax;

  public ItemStatusExecExp(ISearchExecutor pExecutor) {
    super(pExecutor);
  }

  public ISearchExecutableExp init(ItemStatus pExp, ISearchExecutor.IMakeExecutableExpContext pMakeContext) {
    fItemStatusMin = pExp.getItemStatusMin();
    fItemStatusMax = pExp.getItemStatusMax();
    return this;
  }

  @Override
  protected boolean xMatchNode(ISrcNode pNode, ISearchContext.ISearchContextInternal pContext) throws Exception {
    XItemCache vCache = xGetItemCache(pNode);
    // Resources and non-item nodes have no cache and fail before either bound is evaluated.
    if (vCache == null)
      return false;
    int vStatus = vCache.getPublicStatus();
    // Both bounds are included: with min 2 and max 4, statuses 2, 3 and 4 match. A min greater
    // than the max matches nothing. The max is evaluated only when the status reaches the min.
    return vStatus >= xGetInt(fItemStatusMin.evaluate(pContext)) && vStatus <= xGetInt(fItemStatusMax.evaluate(pContext));
  }
}
