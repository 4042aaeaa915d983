package com.velvevo.src.aspect;

/**
 * Object that offers aspects: getAspect returns the object serving the definition, or null.
 */
public interface ISrcAspectable {

  public <T> T getAspect(ISrcAspectDef<T> pDefinition) throws Exception;
}
