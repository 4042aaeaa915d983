/*
 * One-level counterpart of LinkAscExecExp. It lists the items whose references point at the start
 * item, without climbing further and without including the start node.
 */
package com.velvevo.wsp.src.search;

import com.velvevo.m.bdp.item.fs.WspSrcNodeItem;
import com.velvevo.m.bdp.item.fs.XItemCache;
import com.velvevo.src.search.ISearchContext;
import com.velvevo.src.search.ISearchExecutor;
import com.velvevo.src.search.ISearchResultRow;
import com.velvevo.src.search.exp.LinkParents;
import com.velvevo.src.search.helpers.util.ResultRow;
import com.velvevo.src.search.helpers.util.ResultRowSrcNode;

import java.util.SortedSet;

public class LinkParentsExecExp extends LinkAscExecExp{

  public LinkParentsExecExp(ISearchExecutor pExecutor) {
    super(pExecutor);
  }

  /**
   * Copies the path and the link-name filters; this must run before search.
   */
  public LinkParentsExecExp init(LinkParents pExp, ISearchExecutor.IMakeExecutableExpContext pMakeContext) throws Exception {
    initLink(pExp, pMakeContext);
    return this;
  }
  
  /** {@inheritDoc} */
  @Override
  protected boolean isAddStartNode() {
    // Leaves out the start node that LinkAscExecExp would include.
    return false;
  }
  
  /** {@inheritDoc} */
  @Override
  protected void xAddLinks(SortedSet<ISearchResultRow.ISearchResultRowInternal> pListResult, WspSrcNodeItem pStart, boolean pIsFromWspImpl, ISearchContext.ISearchContextInternal pContext) throws Exception {
    XItemCache vItemCache = pStart.xGetItemCacheData().getItemCache();
    synchronized (vItemCache.getWsp()) {
      // Follows the chain of pointers held in the start item's cache, while holding the workspace
      // monitor.
      for (XItemCache.XRef vPointer = vItemCache.getFirstPointer(); vPointer != null; vPointer = vPointer.fNextPointer) {
        // filtre
        if (!isLinkNameMatchable() || isLinkNameMatch(vPointer.getRefName(), pContext)) {
          WspSrcNodeItem vPtdSrc = vPointer.fItem.getSource();
          ISearchResultRow.ISearchResultRowInternal vResult = pIsFromWspImpl ? 
            new ResultRowSrcNode(vPtdSrc, pContext)
          : new ResultRow(vPtdSrc.getSrcUri(), pContext);
          // There is no recursion here; the set only removes duplicate pointing items.
          pListResult.add(vResult);
        } 
      }
    }
  }
}
