package com.velvevo.src.search;

import com.velvevo.src.ISrcNode;

import java.util.Comparator;

/**
 * One row of a search result.
 */
public interface ISearchResultRow {

  /** Orders rows by uri; search iterators return rows in this order, two rows with the same uri are equal. */
  public static final Comparator<ISearchResultRow> COMPARATOR_RESULTROW = Comparator.comparing(ISearchResultRow::getRowUri);

  public String getRowUri();

  public ISrcNode getSrcNode() throws Exception;

  /**
   * Row as seen by the executable expressions. A row is also a context, so functions can read its data.
   */
  public interface ISearchResultRowInternal extends ISearchResultRow, ISearchContext.ISearchContextInternal {

    public ISearchContext.ISearchContextInternal getContext();

    public void setData(String pKey, Object pValue);
  }
}
