package com.velvevo.src.search.impl;

import com.velvevo.src.ISrcServer;
import com.velvevo.src.search.ISearchContext;

/**
 * Context of a search over a server.
 */
public class SearchContext implements ISearchContext.ISearchContextInternal {

  protected ISrcServer fSrcFrom;

  public SearchContext(ISrcServer pSrcFrom) {
    fSrcFrom = pSrcFrom;
  }

  @Override
  public ISrcServer getSrcFrom() {
    return fSrcFrom;
  }

  /** A search context holds no data: the rows do. */
  @Override
  public Object getData(String pKey) {
    return null;
  }
}
