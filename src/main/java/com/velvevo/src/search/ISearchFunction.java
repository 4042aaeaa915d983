package com.velvevo.src.search;

/**
 * Value computed in a search context (constant, data of the row...).
 */
public interface ISearchFunction {

  public Object evaluate(ISearchContext.ISearchContextInternal pContext) throws Exception;

  /**
   * 0 for a constant that can be evaluated once per search; higher values cost more.
   */
  public int getCostFuncHint();
}
