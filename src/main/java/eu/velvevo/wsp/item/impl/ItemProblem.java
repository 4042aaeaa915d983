package eu.velvevo.wsp.item.impl;

/**
 * Problem found in an item or an item type, known by its code.
 */
public class ItemProblem {

  protected String fCode;

  public ItemProblem(String pLevel, String pCode, String pMsg, Object pData) {
    fCode = pCode;
  }

  public String getCode() {
    return fCode;
  }
}
