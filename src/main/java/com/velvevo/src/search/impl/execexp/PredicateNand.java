package com.velvevo.src.search.impl.execexp;

import com.velvevo.src.search.ISearchPredicate;
import com.velvevo.src.search.ISearchResultRow;

/**
 * Negation of {@link PredicateAnd}: true when one of the predicates is false.
 */
public class PredicateNand extends PredicateAnd {

  public PredicateNand(ISearchPredicate[] pPredicates) {
    super(pPredicates);
  }

  @Override
  public boolean match(ISearchResultRow.ISearchResultRowInternal pEntry) {
    return !super.match(pEntry);
  }
}
