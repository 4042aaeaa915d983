package com.velvevo.src.search.exp;

import com.velvevo.src.search.helpers.base.ExpNamedLinkBase;

/**
 * The start item and all the items it references, transitively.
 */
public class LinkDesc extends ExpNamedLinkBase {

  public static String ID = "com.velvevo.src.search.exp.LinkDesc";

  @Override
  public String getIdExp() {
    return ID;
  }
}
