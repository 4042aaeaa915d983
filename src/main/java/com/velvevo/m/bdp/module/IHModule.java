package com.velvevo.m.bdp.module;

/**
 * Module of an object type.
 */
public interface IHModule {

  public String hGetCodeModule();

  /** Resolves the modules this one uses, once all the modules of the type are declared. */
  public void wLinkModules();
}
