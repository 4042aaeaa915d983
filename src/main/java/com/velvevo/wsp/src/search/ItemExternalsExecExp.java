/*
 * Finds rows whose URI denotes an external item. search asks a filesystem workspace's
 * external-items manager for the items in use and turns each into a result row lazily through
 * ItemExternalsIt. match returns a URI-only predicate instead. If the workspace is not an
 * HWorkspaceFs, or the manager or its iterator is null, search returns an empty iterator.
 */
package com.velvevo.wsp.src.search;

import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.m.bdp.item.fs.ExternalItemsMgr;
import com.velvevo.m.bdp.item.fs.HWorkspaceFs;
import com.velvevo.m.bdp.item.fs.WspSrcUtil;
import com.velvevo.src.search.ISearchContext;
import com.velvevo.src.search.ISearchExecutableExp;
import com.velvevo.src.search.ISearchExecutor;
import com.velvevo.src.search.ISearchPredicate;
import com.velvevo.src.search.ISearchResultRow;
import com.velvevo.src.search.helpers.base.ExecutableExpBase;
import com.velvevo.src.search.helpers.util.ResultRowSrcNode;
import com.velvevo.wsp.src.search.exp.ItemExternals;

import eu.velvevo.commons.util.collections.IteratorBufferedNextBase;
import eu.velvevo.wsp.item.IWspSrc;

import java.util.Collections;
import java.util.Iterator;

/**
 * Implantation de {@link ItemExternals}
 */
public class ItemExternalsExecExp extends ExecutableExpBase {
  
  public class ItemExternalsPredicate implements ISearchPredicate {
    
    /**
     * True keeps external rows, and false keeps every other row.
     */
    protected boolean fResultAttempted;
    
    public ItemExternalsPredicate(boolean pResultAttempted) {
      fResultAttempted = pResultAttempted;
    }

    /** {@inheritDoc} */
    @Override
    public boolean match(ISearchResultRow.ISearchResultRowInternal pEntry) {
      // Comparing with the flag serves both modes. For example, an external URI with the flag
      // false gives true == false, so the row is rejected.
      return WspSrcUtil.isExternalUri(pEntry.getRowUri()) == fResultAttempted;
    }

    /** {@inheritDoc} */
    @Override
    public int getCostHint() {
      // The test only inspects the row URI, so its cost is minimal.
      return 1;
    }
  }
  
  /**
   * Adapts an Iterator<IWspSrc> into result rows, building each row only when hasNext needs one.
   */
  public static class ItemExternalsIt extends IteratorBufferedNextBase<ISearchResultRow.ISearchResultRowInternal>{
    
    protected Iterator<IWspSrc> fSubIt;
    protected ISearchContext.ISearchContextInternal fContext;
    
    public ItemExternalsIt(ISearchContext.ISearchContextInternal pContext, Iterator<IWspSrc> pSubIt) {
      fContext = pContext;
      fSubIt = pSubIt;
    }

    /** {@inheritDoc} */
    @Override
    public boolean hasNext() {
      // If a row is already buffered in fNext, the method answers without consuming another item
      // from fSubIt.
      if (fNext != null) return true;
      if (fSubIt.hasNext()) {
        // Every row is built with the context given at construction.
        fNext = new ResultRowSrcNode(fSubIt.next(), fContext);
        return true;
      }
      return false;
    }
  }

  public ItemExternalsExecExp(ISearchExecutor pExecutor) {
    super(pExecutor);
  }

  /** {@inheritDoc} */
  @Override
  public boolean isSearchable() throws Exception {
    // Declares that this expression can enumerate rows itself through search, not only filter
    // them.
    return true;
  }

  /**
   * ItemExternals carries no parameters, so there is nothing to copy.
   */
  public ISearchExecutableExp init(ItemExternals pExp, ISearchExecutor.IMakeExecutableExpContext pMakeContext) {
    return this;
  }

  /** {@inheritDoc} */
  @Override
  public ISearchPredicate match(ISearchContext.ISearchContextInternal pContext) throws Exception {
    return new ItemExternalsPredicate(matchValue());
  }

  /** {@inheritDoc} */
  @Override
  public Iterator<ISearchResultRow.ISearchResultRowInternal> search(ISearchContext.ISearchContextInternal pContext) throws Exception {
    IHWorkspace vWsp = pContext.getSrcFrom().getAspect(IWspSrc.WORKSPACE_ASPECT_TYPE);
    // Only filesystem workspaces expose the external-items manager used here.
    if (vWsp != null && vWsp instanceof HWorkspaceFs) {
      ExternalItemsMgr vExtItemMgr = ((HWorkspaceFs)vWsp).getExternalItemsMgr();
      if (vExtItemMgr != null) {
        Iterator<IWspSrc> vExtItems = vExtItemMgr.getExternalsItemsInUse();
        if (vExtItems != null) {
          return new ItemExternalsIt(pContext, vExtItems);
        }
      }
    }
    return Collections.EMPTY_LIST.iterator();
  }
  
  
}
