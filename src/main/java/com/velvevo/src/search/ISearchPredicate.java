package com.velvevo.src.search;

import java.util.Comparator;
import java.util.function.Predicate;

/**
 * Test on a result row, with a cost hint used to order sibling predicates.
 */
public interface ISearchPredicate extends Predicate<ISearchResultRow.ISearchResultRowInternal> {

  /** Cheapest predicates first. */
  public static final Comparator<ISearchPredicate> COST_COMPARATOR = Comparator.comparingInt(ISearchPredicate::getCostHint);

  public boolean match(ISearchResultRow.ISearchResultRowInternal pEntry);

  public int getCostHint();

  @Override
  default boolean test(ISearchResultRow.ISearchResultRowInternal pEntry) {
    return match(pEntry);
  }
}
