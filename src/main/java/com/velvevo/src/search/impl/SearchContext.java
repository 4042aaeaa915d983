package com.velvevo.src.search.impl;

import com.velvevo.src.ISrcServer;
import com.velvevo.src.search.ISearchContext;

import java.util.HashMap;
import java.util.Map;

/**
 * Context of a search over a server, with data (e.g. parameters) the functions can read.
 */
public class SearchContext implements ISearchContext.ISearchContextInternal {

  protected ISrcServer fSrcFrom;
  protected Map<String, Object> fData = new HashMap<String, Object>();

  public SearchContext(ISrcServer pSrcFrom) {
    fSrcFrom = pSrcFrom;
  }

  @Override
  public ISrcServer getSrcFrom() {
    return fSrcFrom;
  }

  @Override
  public Object getData(String pKey) {
    return fData.get(pKey);
  }

  public void setData(String pKey, Object pValue) {
    fData.put(pKey, pValue);
  }
}
