package com.velvevo.src.search;

import com.velvevo.src.ISrcServer;

/**
 * Context of one search run.
 */
public interface ISearchContext {

  /** Data set on the context (or on the row) under this key, null if none. */
  public Object getData(String pKey);

  /**
   * Context as seen by the executable expressions.
   */
  public interface ISearchContextInternal extends ISearchContext {

    /** Server the search runs over, the row uris are resolved against it. */
    public ISrcServer getSrcFrom();
  }
}
