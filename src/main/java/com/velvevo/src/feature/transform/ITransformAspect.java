package com.velvevo.src.feature.transform;

import com.velvevo.s.co.transform.HTransformParams;
import com.velvevo.s.co.transform.TransformContentException;
import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.aspect.SrcAspectDef;

import eu.velvevo.commons.stream.bytes.IByteStream;

/**
 * Content that can be transformed into a byte stream.
 */
public interface ITransformAspect {

  public static final ISrcAspectDef<ITransformAspect> TYPE = new SrcAspectDef<>(ITransformAspect.class, SrcAspectDef.READ_CONTENT, 1);

  /** @return the transformed bytes, null if the transformation gives nothing. */
  public IByteStream transform(HTransformParams pParams) throws TransformContentException, Exception;
}
