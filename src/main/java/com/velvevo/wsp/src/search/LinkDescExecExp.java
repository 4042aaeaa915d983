/*
 * Gathers every item reachable from the start item by following its references transitively and
 * depth first. It scans the reference triples in each item's cache attributes. The start node is
 * included through the base default. The sorted set's add result guards against revisiting a node.
 */
package com.velvevo.wsp.src.search;

import com.velvevo.m.bdp.item.fs.WspSrcNodeItem;
import com.velvevo.m.bdp.item.fs.XItemCache;
import com.velvevo.src.search.ISearchContext;
import com.velvevo.src.search.ISearchExecutor;
import com.velvevo.src.search.ISearchResultRow;
import com.velvevo.src.search.exp.LinkDesc;
import com.velvevo.src.search.helpers.util.ResultRow;
import com.velvevo.src.search.helpers.util.ResultRowSrcNode;

import java.util.SortedSet;

/**
 * Implantation de {@link LinkDesc}
 */
public class LinkDescExecExp extends LinkExecExpBase{


  public LinkDescExecExp(ISearchExecutor pExecutor) {
    super(pExecutor);
  }

  /**
   * Copies the path and the link-name filters; this must run before search.
   */
  public LinkDescExecExp init(LinkDesc pExp, ISearchExecutor.IMakeExecutableExpContext pMakeContext) throws Exception {
    initLink(pExp, pMakeContext);
    return this;
  }
  
  /** {@inheritDoc} */
  @Override
  protected void xAddLinks(SortedSet<ISearchResultRow.ISearchResultRowInternal> pListResult, WspSrcNodeItem pStart, boolean pIsFromWspImpl, ISearchContext.ISearchContextInternal pContext) throws Exception {
    XItemCache vItemCache = pStart.xGetItemCacheData().getItemCache();
    // Recursion re-enters this workspace monitor, which Java permits.
    synchronized (vItemCache.getWsp()) {
      Object[] vAttrs = vItemCache.hGetAttrs();
      if (vAttrs != null) {
        // Example: with 6 entries, i takes the values 0 and 3, reading the types at 0 and 3, the
        // names at 1 and 4, and the refs at 2 and 5.
        for (int i = 0; i < vAttrs.length; i += 3) {
          String vType = (String)vAttrs[i];
          if (vType == "Ref") {
            // A reference whose name does not match is neither added nor followed.
            if (!isLinkNameMatchable() || isLinkNameMatch(vAttrs[i + 1].toString(), pContext)) {
              XItemCache.XRef vRef = (XItemCache.XRef) vAttrs[i + 2];
              if (vRef.fPtd != null) {
                WspSrcNodeItem vPtdSrc = vRef.fPtd.getSource();
                if (vPtdSrc != null) {
                  ISearchResultRow.ISearchResultRowInternal vResult = pIsFromWspImpl ? 
                    new ResultRowSrcNode(vPtdSrc, pContext)
                  : new ResultRow(vPtdSrc.getSrcUri(), pContext);
                  // Example: A references B, and B references A. A is already in the set as the
                  // start node, so adding it again returns false and recursion ends.
                  if (pListResult.add(vResult)) {
                    // On ne descend qu'une fois par noeud
                    xAddLinks(pListResult, vPtdSrc, pIsFromWspImpl, pContext);
                  }
                } 
              }
            }
          }
        }
      } 
    }
  }
}
