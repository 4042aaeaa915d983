package eu.velvevo.wsp.item.impl;

/**
 * Problem found in an item or an item type, known by its code.
 */
public class ItemProblem {

  protected String fLevel;

  protected String fCode;

  public ItemProblem(String pLevel, String pCode, String pMsg, Object pData) {
    fLevel = pLevel;
    fCode = pCode;
  }

  /** @return "Error" or "Warning". */
  public String getLevel() {
    return fLevel;
  }

  public String getCode() {
    return fCode;
  }
}
