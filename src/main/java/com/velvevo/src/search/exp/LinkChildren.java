package com.velvevo.src.search.exp;

import com.velvevo.src.search.helpers.base.ExpNamedLinkBase;

/**
 * The items the start item references directly.
 */
public class LinkChildren extends ExpNamedLinkBase {

  public static String ID = "com.velvevo.src.search.exp.LinkChildren";

  @Override
  public String getIdExp() {
    return ID;
  }
}
