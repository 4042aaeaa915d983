/*
 * Builds editable search requests and runs them through the ISearchAspect of the start node. When
 * the node lacks that aspect, execute throws AspectNotFoundException instead of returning null.
 */
package com.velvevo.src.feature.search;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.aspect.AspectNotFoundException;
import com.velvevo.src.search.ISearchRequest;
import com.velvevo.src.search.ISearchRequestEditable;
import com.velvevo.src.search.ISearchResultRow;
import com.velvevo.src.search.impl.RequestEditable;

import java.util.Iterator;

/**
 * Searches over source trees.
 */
public class SrcFeatureSearch {

  public static ISearchRequestEditable newRequest() {
    return new RequestEditable();
  }

  /** Runs the request through the ISearchAspect of pFrom. */
  public static Iterator<ISearchResultRow> execute(ISearchRequest pRequest, ISrcNode pFrom) throws Exception {
    ISearchAspect vSearch = pFrom.getAspect(ISearchAspect.TYPE);
    if (vSearch == null)
      throw new AspectNotFoundException(ISearchAspect.class.getName());
    // pFrom is passed again so the engine knows where in the tree the search starts.
    return vSearch.executeSearch(pRequest, pFrom);
  }
}
