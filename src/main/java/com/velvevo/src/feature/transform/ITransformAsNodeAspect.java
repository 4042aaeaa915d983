/*
 * Declares the aspect by which a content turns itself into a node, driven by HTransformParams;
 * transformAsNode may throw TransformContentException besides any other Exception.
 */
package com.velvevo.src.feature.transform;

import com.velvevo.s.co.transform.HTransformParams;
import com.velvevo.s.co.transform.TransformContentException;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.aspect.SrcAspectDef;

/**
 * Content that can be transformed into a node.
 */
public interface ITransformAsNodeAspect {

  public static final ISrcAspectDef<ITransformAsNodeAspect> TYPE = new SrcAspectDef<>(ITransformAsNodeAspect.class, SrcAspectDef.READ_CONTENT | SrcAspectDef.INSTANTIATE_NODE, 1);

  public ISrcNode transformAsNode(HTransformParams pParams) throws TransformContentException, Exception;
}
