package com.velvevo.src.search.impl.execexp;

import com.velvevo.src.search.ISearchPredicate;
import com.velvevo.src.search.ISearchResultRow;

/**
 * True when all the predicates are true, tested in the given order; its cost is the sum of theirs.
 */
public class PredicateAnd implements ISearchPredicate {

  protected ISearchPredicate[] fPredicates;

  public PredicateAnd(ISearchPredicate[] pPredicates) {
    fPredicates = pPredicates;
  }

  @Override
  public boolean match(ISearchResultRow.ISearchResultRowInternal pEntry) {
    for (ISearchPredicate vPredicate : fPredicates) {
      if (!vPredicate.match(pEntry))
        return false;
    }
    return true;
  }

  @Override
  public int getCostHint() {
    int vCost = 0;
    for (ISearchPredicate vPredicate : fPredicates)
      vCost += vPredicate.getCostHint();
    return vCost;
  }
}
