package com.velvevo.src.search.helpers.base;

import org.xml.sax.Attributes;

/**
 * Expression on a property that may hold several values: with multiValued="true" a row matches if one
 * of the values matches.
 */
public abstract class ExpPropNameMultiValBase extends ExpPropNameBase {

  protected boolean fMultiValued;

  public void initMultiValued(Attributes pAtts) {
    fMultiValued = "true".equals(pAtts.getValue("multiValued"));
  }
}
