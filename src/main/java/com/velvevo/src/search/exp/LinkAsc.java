package com.velvevo.src.search.exp;

import com.velvevo.src.search.helpers.base.ExpNamedLinkBase;

/**
 * The start item and all the items that reference it, transitively.
 */
public class LinkAsc extends ExpNamedLinkBase {

  public static String ID = "com.velvevo.src.search.exp.LinkAsc";

  @Override
  public String getIdExp() {
    return ID;
  }
}
