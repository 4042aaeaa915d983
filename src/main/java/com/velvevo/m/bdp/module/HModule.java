package com.velvevo.m.bdp.module;

import eu.velvevo.wsp.objecttype.IObjectType;

/**
 * Base of the modules: the object type that owns the module and the code of the module in it.
 */
public class HModule implements IHModule {

  protected IObjectType.IObjectTypeInternal fType;

  protected String fCdModule;

  public HModule(IObjectType.IObjectTypeInternal pType, String pCdModule) {
    fType = pType;
    fCdModule = pCdModule;
  }

  @Override
  public String hGetCodeModule() {
    return fCdModule;
  }

  @Override
  public void wLinkModules() {
  }
}
