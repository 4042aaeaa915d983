package com.velvevo.m.bdp.facet;

import com.velvevo.m.bdp.module.IHModule;
import com.velvevo.s.co.transform.HTransformParams;
import com.velvevo.src.ISrcNode;

/**
 * Module that renders a facet (another view) of an item node.
 */
public interface IFacet extends IHModule {

  /** @return the node of the facet of pNode, null if none. */
  public ISrcNode getFacet(ISrcNode pNode, Object pOptions, HTransformParams pParams) throws Exception;
}
