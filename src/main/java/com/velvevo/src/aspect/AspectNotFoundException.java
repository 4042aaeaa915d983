package com.velvevo.src.aspect;

/**
 * Thrown when a required aspect is offered by no source.
 */
public class AspectNotFoundException extends Exception {

  public AspectNotFoundException(String pMessage) {
    super(pMessage);
  }
}
