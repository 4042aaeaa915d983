package com.velvevo.src.search;

import java.util.Map;

/**
 * Search request: what to return (select) and the criterion (where).
 */
public interface ISearchRequest {

  /**
   * Form of the result: the rows, or only their count: one row, of the node searched from, whose data "count" (a Long) is
   * the number of rows found, startOffset and max aside.
   */
  public enum ResultType {
    rows, count
  }

  public ResultType getResultType();

  /** Maximum number of rows, -1 for no limit. */
  public int getMaxResults();

  public int getStartOffset();

  /** Columns of each row, by name. */
  public Map<String, ISearchFunction> getColumns();

  public ISearchExp getMainExpression();
}
