package com.velvevo.wsp.src.search;

import com.velvevo.m.bdp.item.fs.WspSrcNodeItem;
import com.velvevo.m.bdp.item.fs.WspSrcNodeRes;
import com.velvevo.m.bdp.item.fs.XItemCache;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.ISrcServer;
import com.velvevo.src.helpers.walkers.SrcIteratorNode;
import com.velvevo.src.search.ISearchContext;
import com.velvevo.src.search.ISearchExecutableExp;
import com.velvevo.src.search.ISearchExecutor;
import com.velvevo.src.search.ISearchPredicate;
import com.velvevo.src.search.ISearchResultRow;
import com.velvevo.src.search.helpers.base.ExecutableExpBase;
import com.velvevo.src.search.helpers.util.ResultRow;
import com.velvevo.src.search.helpers.util.ResultRowSrcNode;

import eu.velvevo.commons.util.lang.TunneledException;
import eu.velvevo.wsp.item.IWspSrc;

import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Base of the criteria tested on each node of a workspace: a search walks the whole tree of the workspace and keeps
 * the nodes that meet the criterion (or, in complementarySearch, those that do not).
 */
public abstract class ItemExecExpBase extends ExecutableExpBase {

  public ItemExecExpBase(ISearchExecutor pExecutor) {
    super(pExecutor);
  }

  /** @return true if pNode meets the criterion, its functions evaluated in pContext. */
  protected abstract boolean xMatchNode(ISrcNode pNode, ISearchContext.ISearchContextInternal pContext) throws Exception;

  /** @return the cache of pNode if it is an item (not a resource), else null. */
  protected static XItemCache xGetItemCache(ISrcNode pNode) {
    return pNode instanceof WspSrcNodeItem && !(pNode instanceof WspSrcNodeRes) ? ((WspSrcNodeItem) pNode).xGetItemCacheData().getItemCache() : null;
  }

  /** @return the int value of a function (an Integer, or a String from XML). */
  protected static int xGetInt(Object pValue) {
    return Integer.parseInt(pValue.toString());
  }

  @Override
  public ISearchPredicate match(ISearchContext.ISearchContextInternal pContext) throws Exception {
    final boolean vResultAttempted = matchValue();
    return new ISearchPredicate() {
      @Override
      public boolean match(ISearchResultRow.ISearchResultRowInternal pEntry) {
        try {
          return xMatchNode(pEntry.getSrcNode(), pEntry) == vResultAttempted;
        } catch (Exception e) {
          throw TunneledException.wrap(e);
        }
      }

      @Override
      public int getCostHint() {
        return 5;
      }
    };
  }

  @Override
  public boolean isSearchable() throws Exception {
    return true;
  }

  @Override
  public boolean isComplementarySearchable() throws Exception {
    return true;
  }

  @Override
  public Iterator<ISearchResultRow.ISearchResultRowInternal> search(ISearchContext.ISearchContextInternal pContext) throws Exception {
    SortedSet<ISearchResultRow.ISearchResultRowInternal> vListResult = new TreeSet<ISearchResultRow.ISearchResultRowInternal>(ISearchResultRow.COMPARATOR_RESULTROW);
    boolean vWanted = fMode == ISearchExecutableExp.ExecMode.search;
    ISrcServer vSrcFrom = pContext.getSrcFrom();
    // As for the links, rows hold the node only when the search runs from a workspace node.
    boolean vIsFromWspImpl = vSrcFrom instanceof IWspSrc;
    ISrcNode vRoot = vSrcFrom.getAspect(IWspSrc.WORKSPACE_ASPECT_TYPE).findNodeByUri("");
    SrcIteratorNode vIt = new SrcIteratorNode(vRoot);
    for (ISrcNode vNode = vRoot; vNode != null; vNode = vIt.nextNode()) {
      if (xMatchNode(vNode, pContext) == vWanted)
        vListResult.add(vIsFromWspImpl ? new ResultRowSrcNode(vNode, pContext) : new ResultRow(vNode.getSrcUri(), pContext));
    }
    return vListResult.iterator();
  }
}
