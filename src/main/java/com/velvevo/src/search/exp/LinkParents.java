package com.velvevo.src.search.exp;

import com.velvevo.src.search.helpers.base.ExpNamedLinkBase;

/**
 * The items that reference the start item directly.
 */
public class LinkParents extends ExpNamedLinkBase {

  public static String ID = "com.velvevo.src.search.exp.LinkParents";

  @Override
  public String getIdExp() {
    return ID;
  }
}
