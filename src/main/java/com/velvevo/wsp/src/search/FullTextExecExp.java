/*
 * Runs a full-text search expression. init stores the function that yields the search text, and
 * match evaluates it once per call and wraps the resulting string in a FullTextPredicate that
 * tests each row. The predicate follows a row to its item definition, then its item type, then
 * that type's full-text module, and asks the module to match. provideData sets the outer fields
 * fAddResults and fAddScore, which every predicate reads at match time, so data must be requested
 * before rows are tested. matchValue() decides whether a hit keeps or drops a row.
 */
package com.velvevo.wsp.src.search;

import com.velvevo.m.bdp.item.fs.WspSrcNodeItem;
import com.velvevo.m.bdp.module.fulltext.IModuleFullText;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.search.ISearchContext;
import com.velvevo.src.search.ISearchExecutableExp;
import com.velvevo.src.search.ISearchExecutor;
import com.velvevo.src.search.ISearchFunction;
import com.velvevo.src.search.ISearchPredicate;
import com.velvevo.src.search.ISearchResultRow;
import com.velvevo.src.search.exp.FullText;
import com.velvevo.src.search.helpers.base.ExecutableExpBase;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.wsp.item.IItemDef;
import eu.velvevo.wsp.objecttype.IItemType;

/**
 * Implantation de {@link FullText}
 */
public class FullTextExecExp extends ExecutableExpBase{
  
  /**
   * Holds the function that produces the search text. It is set by init, and match dereferences
   * it, so init must run first.
   */
  protected ISearchFunction fRawTextSearch = null;
  /**
   * This flag is shared by all predicates built from this expression because the predicate class
   * is inner.
   */
  protected boolean fAddResults = false;
  protected boolean fAddScore = false;
  
 
  public class FullTextPredicate implements ISearchPredicate {
    
    /**
     * When true, a module hit keeps the row. When false, the test is inverted and only rows
     * without a hit are kept.
     */
    protected boolean fResultAttempted;
    protected String[] fTextSearch = null;
    
    public FullTextPredicate(String pRawTextSearch, boolean pResultAttempted) {
      fResultAttempted = pResultAttempted;
      // The module API takes an array of texts, and this predicate always passes exactly one.
      fTextSearch = new String[] {pRawTextSearch};
    }
    
    @Override
    public boolean match(ISearchResultRow.ISearchResultRowInternal pEntry) {
      try {
        ISrcNode vNode = pEntry.getSrcNode();
        IItemDef vItemDef = vNode.getAspect(WspSrcNodeItem.ITEMDEF_ASPECT_TYPE);
        if (vItemDef != null) {
          IItemType vItemType = vItemDef.getWorkspace().hGetItemType(vItemDef.getUriSs());
          if (vItemType != null) {
            IModuleFullText vFullTextModule = (IModuleFullText) vItemType.getModuleByClass(IModuleFullText.class);
            if (vFullTextModule != null) {
              // A null result counts as no hit. fAddResults is forwarded to the module along with
              // the text.
              FullText.FullTextResults vResults = vFullTextModule.match(vItemDef, fTextSearch, fAddResults);
              if (vResults != null) {
                // Data is attached only in positive mode, because a negated search keeps only rows
                // with no hit.
                if (fResultAttempted) {
                  if (fAddResults) pEntry.setData(FullText.DATAKEY_FULLTEXTRESULTS, vResults);
                  if (fAddScore) pEntry.setData(FullText.DATAKEY_FULLTEXTSCORE, vResults.getScore());
                }
                return fResultAttempted;
              }
            }
          }
        }
        // This is reached when there is no item definition, item type, module or result. For
        // example, a negated search on a row without a full-text module returns true.
        return !fResultAttempted;
      }
      catch (Exception e) {
        // Any exception is logged and the row is rejected, whatever the value of fResultAttempted.
        LogMgr.publishException(e);
        return false;
      }
    }

    @Override
    public int getCostHint() {
      // This fixed cost is higher than the cost of 1 used by ItemExternalsPredicate.
      return 300;
    }
  }

  public FullTextExecExp(ISearchExecutor pExecutor) {
    super(pExecutor);
  }

  public ISearchExecutableExp init(FullText pExp, ISearchExecutor.IMakeExecutableExpContext pMakeContext) {
    fRawTextSearch = pExp.getRawTextSearch();
    return this;
  }

  /** {@inheritDoc} */
  @Override
  public ISearchPredicate match(ISearchContext.ISearchContextInternal pContext) throws Exception {
    // Only text functions with a cost hint of zero or less are accepted; anything higher throws
    // before evaluation.
    if (fRawTextSearch.getCostFuncHint()>0) throw new ScException("Not implemented");
    String vText = fRawTextSearch.evaluate(pContext).toString();
    return new FullTextPredicate(vText, matchValue());
  }

  /** {@inheritDoc} */
  @Override
  public boolean provideData(String pKey) {
    // Keys are compared by reference, so callers must pass the FullText constants themselves.
    if (pKey == FullText.DATAKEY_FULLTEXTRESULTS) {
      fAddResults  = true;
      return true;
    }
    if (pKey == FullText.DATAKEY_FULLTEXTSCORE) {
      fAddScore  = true;
      return true;
    }
    // Any other key is not provided by this expression.
    return false;
  }
 
}
