package com.velvevo.m.bdp.module.xul;

import com.velvevo.m.bdp.module.HModule;

import eu.velvevo.wsp.objecttype.IObjectType;

/**
 * Module naming the user interface (package and model) that edits the items of a type.
 */
public class HModuleXul extends HModule {

  protected String fPackage;

  protected String fModel;

  public HModuleXul(IObjectType.IObjectTypeInternal pType, String pCdModule, String pPackage, String pModel) {
    super(pType, pCdModule);
    fPackage = pPackage;
    fModel = pModel;
  }

  /** @param pUriRes the resource edited (null for the item) */
  public String hGetPackage(String pUriRes) {
    return fPackage;
  }

  public String hGetModel(String pUriRes) {
    return fModel;
  }
}
