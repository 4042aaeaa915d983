package com.velvevo.src.feature.transform;

import com.velvevo.s.co.transform.HTransformParams;
import com.velvevo.src.ISrcContent;

import eu.velvevo.commons.stream.bytes.IByteStream;

/**
 * Transformations of contents.
 */
public class SrcFeatureTransform {

  /** Transforms through the ITransformAspect of the content; null if it has none. */
  public static IByteStream transformContent(ISrcContent pContent, HTransformParams pParams) throws Exception {
    ITransformAspect vTransform = pContent.getAspect(ITransformAspect.TYPE);
    return vTransform != null ? vTransform.transform(pParams) : null;
  }
}
