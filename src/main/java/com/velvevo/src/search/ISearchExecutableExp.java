package com.velvevo.src.search;

import java.util.Iterator;

/**
 * Executable form of an expression, compiled for one mode before use.
 */
public interface ISearchExecutableExp {

  /**
   * search: rows matching; complementarySearch: rows not matching; match / matchFalse: predicate true
   * when the row matches / does not match.
   */
  public enum ExecMode {
    search, complementarySearch, match, matchFalse
  }

  public ISearchPredicate match(ISearchContext.ISearchContextInternal pContext) throws Exception;

  public boolean isSearchable() throws Exception;

  public boolean isComplementarySearchable() throws Exception;

  /** Rows sorted by {@link ISearchResultRow#COMPARATOR_RESULTROW}, without duplicates. */
  public Iterator<ISearchResultRow.ISearchResultRowInternal> search(ISearchContext.ISearchContextInternal pContext) throws Exception;

  public void compile(ExecMode pMode) throws Exception;

  /** Asks the expression to set this data key on the rows it keeps; true if it does. */
  public boolean provideData(String pKey);
}
