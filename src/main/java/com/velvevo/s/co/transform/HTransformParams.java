package com.velvevo.s.co.transform;

import java.util.HashMap;
import java.util.Map;

/**
 * Parameters of a content transformation: a type, named values, and the next transformation
 * applied to the result.
 */
public class HTransformParams implements Cloneable {

  protected String fTransformType;
  protected Map<String, String> fParams;
  protected HTransformParams fNext;

  public HTransformParams(String pTransformType, Map<String, String> pParams) {
    fTransformType = pTransformType;
    fParams = pParams != null ? pParams : new HashMap<>();
  }

  public String hGetTransformType() {
    return fTransformType;
  }

  /** Null if the parameter is not set. */
  public String hGetValueParam(String pName) {
    return fParams.get(pName);
  }

  /** Copy; with pDeep the values and the next transformations are copied too. */
  public HTransformParams hClone(boolean pDeep) {
    try {
      HTransformParams vClone = (HTransformParams) clone();
      if (pDeep) {
        vClone.fParams = new HashMap<>(fParams);
        if (fNext != null)
          vClone.fNext = fNext.hClone(true);
      }
      return vClone;
    } catch (CloneNotSupportedException e) {
      throw new IllegalStateException(e);
    }
  }

  /** Adds pNext at the end of the chain of transformations. */
  public void hAddNextTransformAtEnd(HTransformParams pNext) {
    HTransformParams vLast = this;
    while (vLast.fNext != null)
      vLast = vLast.fNext;
    vLast.fNext = pNext;
  }
}
