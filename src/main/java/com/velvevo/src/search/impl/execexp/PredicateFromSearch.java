package com.velvevo.src.search.impl.execexp;

import com.velvevo.src.search.ISearchContext;
import com.velvevo.src.search.ISearchPredicate;
import com.velvevo.src.search.ISearchResultRow;
import com.velvevo.src.search.helpers.base.ExecutableExpBase;

import eu.velvevo.commons.util.lang.TunneledException;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Predicate of an expression that can only search: a row matches when its uri is among the rows of
 * the search, run once at the first test. Compiled in matchFalse, the result is negated.
 */
public class PredicateFromSearch implements ISearchPredicate {

  protected ExecutableExpBase fExp;
  protected ISearchContext.ISearchContextInternal fContext;
  protected boolean fResultAttempted;
  protected Set<String> fUris;

  public PredicateFromSearch(ExecutableExpBase pExp, ISearchContext.ISearchContextInternal pContext) {
    fExp = pExp;
    fContext = pContext;
    fResultAttempted = pExp.matchValue();
  }

  @Override
  public boolean match(ISearchResultRow.ISearchResultRowInternal pEntry) {
    try {
      if (fUris == null) {
        Set<String> vUris = new HashSet<String>();
        for (Iterator<ISearchResultRow.ISearchResultRowInternal> vIt = fExp.search(fContext); vIt.hasNext();)
          vUris.add(vIt.next().getRowUri());
        fUris = vUris;
      }
      return fUris.contains(pEntry.getRowUri()) == fResultAttempted;
    } catch (Exception e) {
      throw TunneledException.wrap(e);
    }
  }

  @Override
  public int getCostHint() {
    return 100;
  }
}
