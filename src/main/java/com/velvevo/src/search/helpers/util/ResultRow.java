/*
 * Result row keyed by uri, with a node made on demand and per-row data layered over the search
 * context's data.
 */
package com.velvevo.src.search.helpers.util;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.ISrcServer;
import com.velvevo.src.helpers.util.SrcNodeFrontEnd;
import com.velvevo.src.search.ISearchContext;
import com.velvevo.src.search.ISearchResultRow;

import java.util.HashMap;
import java.util.Map;

/**
 * Row known by its uri; the node is looked up in the search server when first asked.
 */
public class ResultRow implements ISearchResultRow.ISearchResultRowInternal {

  protected String fUri;
  protected ISearchContext.ISearchContextInternal fContext;
  protected ISrcNode fNode;
  protected Map<String, Object> fData;

  public ResultRow(String pUri, ISearchContext.ISearchContextInternal pContext) {
    fUri = pUri;
    fContext = pContext;
  }

  @Override
  public String getRowUri() {
    return fUri;
  }

  @Override
  public ISrcNode getSrcNode() throws Exception {
    // The node is made once, on the first call, as a front end over the context's server and the
    // row uri.
    if (fNode == null)
      fNode = new SrcNodeFrontEnd(getSrcFrom(), fUri);
    return fNode;
  }

  @Override
  public ISearchContext.ISearchContextInternal getContext() {
    return fContext;
  }

  @Override
  public ISrcServer getSrcFrom() {
    return fContext.getSrcFrom();
  }

  /** Data of the row, else of the search context. */
  @Override
  public Object getData(String pKey) {
    Object vData = fData != null ? fData.get(pKey) : null;
    // A null row value falls back to the context, so setData(key, null) cannot hide a context
    // value: if the context has count=5 and the row's count is set to null, getData returns 5.
    return vData != null ? vData : fContext.getData(pKey);
  }

  @Override
  public void setData(String pKey, Object pValue) {
    if (fData == null)
      fData = new HashMap<String, Object>();
    fData.put(pKey, pValue);
  }
}
