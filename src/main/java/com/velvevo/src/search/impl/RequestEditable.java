/*
 * Holds the settings of one search request in mutable fields that the setters overwrite and the
 * getters hand back as they are. Columns are kept by name in the order they were first added.
 */
package com.velvevo.src.search.impl;

import com.velvevo.src.search.ISearchExp;
import com.velvevo.src.search.ISearchFunction;
import com.velvevo.src.search.ISearchRequestEditable;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Search request built by setters. By default: rows, no limit, from the first row, no column.
 */
public class RequestEditable implements ISearchRequestEditable {

  protected ResultType fResultType = ResultType.rows;
  /**
   * -1 stands for no limit; the setter stores any int without checking its range.
   */
  protected int fMaxResults = -1;
  protected int fStartOffset = 0;
  /**
   * LinkedHashMap keeps the columns in insertion order; adding a name already present replaces its
   * function but keeps its first position.
   */
  protected Map<String, ISearchFunction> fColumns = new LinkedHashMap<String, ISearchFunction>();
  /**
   * Null until setMainExpression is called.
   */
  protected ISearchExp fMainExp;

  @Override
  public ResultType getResultType() {
    return fResultType;
  }

  @Override
  public void setResultType(ResultType pResultType) {
    fResultType = pResultType;
  }

  @Override
  public int getMaxResults() {
    return fMaxResults;
  }

  @Override
  public void setMaxResults(int pMaxResults) {
    fMaxResults = pMaxResults;
  }

  @Override
  public int getStartOffset() {
    return fStartOffset;
  }

  @Override
  public void setStartOffset(int pStartOffset) {
    fStartOffset = pStartOffset;
  }

  @Override
  public Map<String, ISearchFunction> getColumns() {
    // Returns the live map, not a copy, so changes made by the caller reach this request.
    return fColumns;
  }

  @Override
  public void addColumn(String pName, ISearchFunction pFunc) {
    fColumns.put(pName, pFunc);
  }

  @Override
  public ISearchExp getMainExpression() {
    return fMainExp;
  }

  @Override
  public void setMainExpression(ISearchExp pExp) {
    fMainExp = pExp;
  }
}
