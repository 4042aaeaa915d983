package com.velvevo.src.search.exp;

/**
 * True when one of its members is true. In XML each child element is a member.
 */
public class Or extends And {

  public static String ID = "com.velvevo.src.search.exp.Or";

  @Override
  public String getIdExp() {
    return ID;
  }
}
