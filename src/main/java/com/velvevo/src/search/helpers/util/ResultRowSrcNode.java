package com.velvevo.src.search.helpers.util;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.search.ISearchContext;

/**
 * Row built on a node already found.
 */
public class ResultRowSrcNode extends ResultRow {

  public ResultRowSrcNode(ISrcNode pNode, ISearchContext.ISearchContextInternal pContext) {
    super(pNode.getSrcUri(), pContext);
    fNode = pNode;
  }
}
