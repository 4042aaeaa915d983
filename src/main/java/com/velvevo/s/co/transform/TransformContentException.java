package com.velvevo.s.co.transform;

/**
 * Failure of a content transformation.
 */
public class TransformContentException extends Exception {

  public TransformContentException(String pMessage) {
    super(pMessage);
  }
}
