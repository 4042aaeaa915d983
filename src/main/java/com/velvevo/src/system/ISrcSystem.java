package com.velvevo.src.system;

/**
 * Source system declared in a configuration, given its owner when it is loaded.
 */
public interface ISrcSystem {

  public void setOwner(Object pOwner);
}
