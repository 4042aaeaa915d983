/*
 * Collects every item that points at the start item, directly or transitively. It walks the start
 * item's pointer chain in the item cache and recurses into each pointing item. The base search
 * supplies a sorted result set that already holds the start node. The set's add result stops any
 * re-descent, which also ends cycles.
 */
package com.velvevo.wsp.src.search;

import com.velvevo.m.bdp.item.fs.WspSrcNodeItem;
import com.velvevo.m.bdp.item.fs.XItemCache;
import com.velvevo.src.search.ISearchContext;
import com.velvevo.src.search.ISearchExecutor;
import com.velvevo.src.search.ISearchResultRow;
import com.velvevo.src.search.exp.LinkAsc;
import com.velvevo.src.search.helpers.util.ResultRow;
import com.velvevo.src.search.helpers.util.ResultRowSrcNode;

import java.util.SortedSet;

/**
 * Implantation de {@link LinkAsc}
 */
public class LinkAscExecExp extends LinkExecExpBase{


  public LinkAscExecExp(ISearchExecutor pExecutor) {
    super(pExecutor);
  }

  /**
   * Copies the path and the link-name filters; this must run before search.
   */
  public LinkAscExecExp init(LinkAsc pExp, ISearchExecutor.IMakeExecutableExpContext pMakeContext) throws Exception {
    initLink(pExp, pMakeContext);
    return this;
  }
  
  /** {@inheritDoc} */
  @Override
  protected void xAddLinks(SortedSet<ISearchResultRow.ISearchResultRowInternal> pListResult, WspSrcNodeItem pStart, boolean pIsFromWspImpl, ISearchContext.ISearchContextInternal pContext) throws Exception {
    XItemCache vItemCache = pStart.xGetItemCacheData().getItemCache();
    // The loop and every recursive call run inside the workspace monitor. Nested calls re-enter
    // that monitor, which Java allows.
    synchronized (vItemCache.getWsp()) {
      for (XItemCache.XRef vPointer = vItemCache.getFirstPointer(); vPointer != null; vPointer = vPointer.fNextPointer) {
        // filtre
        if (!isLinkNameMatchable() || isLinkNameMatch(vPointer.getRefName(), pContext)) {
          WspSrcNodeItem vPtdSrc = vPointer.fItem.getSource();
          // Sources that are IWspSrc get node-backed rows; other sources get URI-only rows.
          ISearchResultRow.ISearchResultRowInternal vResult = pIsFromWspImpl ? 
              new ResultRowSrcNode(vPtdSrc, pContext)
            : new ResultRow(vPtdSrc.getSrcUri(), pContext);
          // Example: start A is pointed at by B, and B by A. B is added and descended into. A is
          // already in the set, so add returns false and the walk stops.
          if (pListResult.add(vResult)) {
            // on ne descend qu'une fois par noeud
            xAddLinks(pListResult, vPtdSrc, pIsFromWspImpl, pContext);
          } 
        }
      }
    } 
  }
}
