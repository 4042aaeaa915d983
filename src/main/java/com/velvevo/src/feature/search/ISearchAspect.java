package com.velvevo.src.feature.search;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.aspect.SrcAspectDef;
import com.velvevo.src.search.ISearchRequest;
import com.velvevo.src.search.ISearchResultRow;

import java.util.Iterator;

/**
 * Search engine serving a source tree.
 */
public interface ISearchAspect {

  public static final ISrcAspectDef<ISearchAspect> TYPE = new SrcAspectDef<>(ISearchAspect.class, SrcAspectDef.INSTANTIATE_NODE, 1);

  /** Runs the request over the tree, from pFrom. */
  public Iterator<ISearchResultRow> executeSearch(ISearchRequest pRequest, ISrcNode pFrom) throws Exception;
}
