/*
 * Lists only the items the start item references directly, read from the reference triples in its
 * item cache attributes. There is no recursion, unlike LinkDescExecExp, and the start node itself
 * is left out. The base search evaluates the path, finds the start node and calls xAddLinks once.
 */
package com.velvevo.wsp.src.search;

import com.velvevo.m.bdp.item.fs.WspSrcNodeItem;
import com.velvevo.m.bdp.item.fs.XItemCache;
import com.velvevo.src.search.ISearchContext;
import com.velvevo.src.search.ISearchExecutor;
import com.velvevo.src.search.ISearchResultRow;
import com.velvevo.src.search.exp.LinkChildren;
import com.velvevo.src.search.helpers.util.ResultRow;
import com.velvevo.src.search.helpers.util.ResultRowSrcNode;

import java.util.SortedSet;

/**
 * Implantation de {@link LinkChildren}
 */
public class LinkChildrenExecExp extends LinkDescExecExp{

  public LinkChildrenExecExp(ISearchExecutor pExecutor) {
    super(pExecutor);
  }

  /**
   * Copies the path and the link-name filters; this must run before search.
   */
  public LinkChildrenExecExp init(LinkChildren pExp, ISearchExecutor.IMakeExecutableExpContext pMakeContext) throws Exception {
    initLink(pExp, pMakeContext);
    return this;
  }

  /** {@inheritDoc} */
  @Override
  protected boolean isAddStartNode() {
    // Leaves the start node out, so the base search adds only the referenced items.
    return false;
  }

  /** {@inheritDoc} */
  @Override
  protected void xAddLinks(SortedSet<ISearchResultRow.ISearchResultRowInternal> pListResult, WspSrcNodeItem pStart, boolean pIsFromWspImpl, ISearchContext.ISearchContextInternal pContext) throws Exception {
    XItemCache vItemCache = pStart.xGetItemCacheData().getItemCache();
    synchronized (vItemCache.getWsp()) {
      // The attributes form a flat array of triples: type, name and reference object. That is why
      // the index steps by 3.
      Object[] vAttrs = vItemCache.hGetAttrs();
      if (vAttrs != null) {
        for (int i = 0; i < vAttrs.length; i += 3) {
          String vType = (String)vAttrs[i];
          // Only entries tagged "Ref" are references; all other entries are skipped.
          if (vType == "Ref") {
            if (!isLinkNameMatchable() || isLinkNameMatch(vAttrs[i + 1].toString(), pContext)) {
              XItemCache.XRef vRef = (XItemCache.XRef) vAttrs[i + 2];
              // A reference with no target item, or a target without a source, is skipped.
              if (vRef.fPtd != null) {
                WspSrcNodeItem vPtdSrc = vRef.fPtd.getSource();
                if (vPtdSrc != null) {
                  ISearchResultRow.ISearchResultRowInternal vResult = pIsFromWspImpl ? 
                    new ResultRowSrcNode(vPtdSrc, pContext)
                  : new ResultRow(vPtdSrc.getSrcUri(), pContext);
                  // There is no descent here; duplicate targets collapse into one entry in the
                  // sorted set.
                  pListResult.add(vResult);
                } 
              }
            }
          }
        }
      } 
    }
  }
}
