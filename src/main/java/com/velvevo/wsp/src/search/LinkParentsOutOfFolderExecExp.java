/*
 * Finds items outside a given folder that are recorded as pointers in the item caches of items
 * inside that folder. `init` stores the path function, and `search` evaluates it, resolves the
 * node in the workspace aspect of the source server, then walks the subtree: it descends through
 * spaces, and on each item it collects that item's out-of-folder pointers before skipping the
 * item's descendants. Rows go into a `TreeSet` ordered by `COMPARATOR_RESULTROW`, so rows
 * comparing equal appear once. `match` reuses `search` through `PredicateFromSearch`.
 */
package com.velvevo.wsp.src.search;

import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.m.bdp.item.fs.WspSrcNodeItem;
import com.velvevo.m.bdp.item.fs.WspSrcNodeRes;
import com.velvevo.m.bdp.item.fs.WspSrcNodeSpace;
import com.velvevo.m.bdp.item.fs.XItemCache;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.ISrcServer;
import com.velvevo.src.feature.uris.SrcFeatureUris;
import com.velvevo.src.helpers.walkers.SrcIteratorNode;
import com.velvevo.src.search.ISearchContext;
import com.velvevo.src.search.ISearchExecutor;
import com.velvevo.src.search.ISearchFunction;
import com.velvevo.src.search.ISearchPredicate;
import com.velvevo.src.search.ISearchResultRow;
import com.velvevo.src.search.exp.LinkParentsOutOfFolder;
import com.velvevo.src.search.func.ImmutableFunc;
import com.velvevo.src.search.helpers.base.ExecutableExpBase;
import com.velvevo.src.search.helpers.util.ResultRow;
import com.velvevo.src.search.helpers.util.ResultRowSrcNode;
import com.velvevo.src.search.impl.execexp.PredicateFromSearch;

import eu.velvevo.wsp.item.IWspSrc;

import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;

public class LinkParentsOutOfFolderExecExp extends ExecutableExpBase{
  
  /**
   * Stays the empty-string function until `init` replaces it with the expression's path.
   */
  protected ISearchFunction fStartPath = ImmutableFunc.EMPTYSTRING;
  
  public LinkParentsOutOfFolderExecExp(ISearchExecutor pExecutor) {
    super(pExecutor);
  }

  /**
   * Returns this, so the executor can build and initialise the expression in one chained call.
   */
  public LinkParentsOutOfFolderExecExp init(LinkParentsOutOfFolder pExp, ISearchExecutor.IMakeExecutableExpContext pMakeContext) throws Exception {
    fStartPath = pExp.getPath();
    return this;
  }

  /**
   * {@inheritDoc}
   *
   * @throws Exception
   * @see com.velvevo.src.search.ISearchExecutableExp#match(com.velvevo.src.search.ISearchContext.ISearchContextInternal)
   */
  public ISearchPredicate match(ISearchContext.ISearchContextInternal pContext) throws Exception {
    return new PredicateFromSearch(this, pContext);
  }

  /**
   * {@inheritDoc}
   *
   * @throws Exception
   * @see com.velvevo.src.search.ISearchExecutableExp#isSearchable()
   */
  public boolean isSearchable() throws Exception {
    return true;
  }
  
  @Override
  public Iterator<ISearchResultRow.ISearchResultRowInternal> search(ISearchContext.ISearchContextInternal pContext) throws Exception {
    // Rows that compare equal under `COMPARATOR_RESULTROW` collapse. For example, an outside item
    // pointing at two items in the folder yields one row when both of its rows compare equal.
    SortedSet<ISearchResultRow.ISearchResultRowInternal> vListResult = new TreeSet<ISearchResultRow.ISearchResultRowInternal>(ISearchResultRow.COMPARATOR_RESULTROW) ;
    String vUri = fStartPath.evaluate(pContext).toString();
    ISrcServer vSrcFrom = pContext.getSrcFrom();
    // Chooses between node-based and URI-based result rows in `xAddLinks`.
    boolean vIsFromWspImpl = vSrcFrom instanceof IWspSrc;
    IHWorkspace vWsp = vSrcFrom.getAspect(WspSrcNodeItem.WORKSPACE_ASPECT_TYPE);
    ISrcNode vStartNode = vWsp.findNodeByUri(vUri);
    SrcIteratorNode vItNode = new SrcIteratorNode(vStartNode);
    ISrcNode vCurrentNode = vItNode.nextNode();
    while(vCurrentNode != null) {
      // Exact class test, so a subclass of `WspSrcNodeSpace` falls to the else branch and its
      // subtree is not descended.
      if(vCurrentNode.getClass() == WspSrcNodeSpace.class) {
        //on descend l'arbo
        vCurrentNode = vItNode.nextNode();
      } else {
        // Exact class test as well, so subclasses of `WspSrcNodeItem` are passed over without
        // collecting links.
        if(vCurrentNode.getClass() == WspSrcNodeItem.class) {
          xAddLinks(vListResult, (WspSrcNodeItem) vCurrentNode, vIsFromWspImpl, pContext, vUri);
          // Jumping to the sibling or uncle skips the item's own descendants, so only the item's
          // cache is read.
          vCurrentNode = vItNode.nextSiblingOrUncle();
        } else {
          vCurrentNode = vItNode.nextSiblingOrUncle();
        }
      }
    }
    //cas spécial ou le start item est un item
    if(vStartNode instanceof WspSrcNodeItem && !(vStartNode instanceof WspSrcNodeRes)) {
      xAddLinks(vListResult, (WspSrcNodeItem) vStartNode, vIsFromWspImpl, pContext, vUri);
    }
    return vListResult.iterator();
  }
  
  protected void xAddLinks(SortedSet<ISearchResultRow.ISearchResultRowInternal> pListResult, WspSrcNodeItem pStart, boolean pIsFromWspImpl, ISearchContext.ISearchContextInternal pContext, String pUriFolder) throws Exception {
    // Walks the linked chain of pointers held in the item's cache.
    XItemCache vItemCache = pStart.xGetItemCacheData().getItemCache();
    // Holds the workspace's monitor for the whole walk, excluding other code that synchronizes on
    // the same workspace object.
    synchronized (vItemCache.getWsp()) {
      XItemCache.XRef vPointer = vItemCache.getFirstPointer();
      while (vPointer != null) {
        // Keeps only pointers whose item URI is neither the folder nor under it. For example, with
        // folder `/a`, an item at `/a/b` is dropped and one at `/c` is kept.
        if(!SrcFeatureUris.isAncestorOrSameUri(pUriFolder, vPointer.fItem.getUri())) {
          WspSrcNodeItem vPtdSrc = vPointer.fItem.getSource();
          // An `IWspSrc` source gets a row carrying the node itself; any other source gets a row
          // built from the node's source URI.
          ISearchResultRow.ISearchResultRowInternal vResult = pIsFromWspImpl ? new ResultRowSrcNode(vPtdSrc, pContext) : new ResultRow(vPtdSrc.getSrcUri(), pContext); 
          pListResult.add(vResult);
        }
        vPointer = vPointer.fNextPointer;
      }
    }
  }
  
}
