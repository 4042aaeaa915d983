package com.velvevo.src.search.exp;

import com.velvevo.src.search.helpers.base.ExpNamedLinkBase;

/**
 * The items outside the start path (a folder) that reference items inside it; link names are not used.
 */
public class LinkParentsOutOfFolder extends ExpNamedLinkBase {

  public static String ID = "com.velvevo.src.search.exp.LinkParentsOutOfFolder";

  @Override
  public String getIdExp() {
    return ID;
  }
}
