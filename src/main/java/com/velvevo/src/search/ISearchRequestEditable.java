/*
 * Setters for each part of an ISearchRequest, so that a request can be filled in step by step
 * before it is run.
 */
package com.velvevo.src.search;

/**
 * Search request that can be built.
 */
public interface ISearchRequestEditable extends ISearchRequest {

  public void setResultType(ResultType pResultType);

  public void setMaxResults(int pMaxResults);

  public void setStartOffset(int pStartOffset);

  public void addColumn(String pName, ISearchFunction pFunc);

  public void setMainExpression(ISearchExp pExp);
}
