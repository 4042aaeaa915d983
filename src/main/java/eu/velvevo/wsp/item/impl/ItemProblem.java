package eu.velvevo.wsp.item.impl;

/**
 * Problem found in an item or an item type: level ("Error", "Warning"...), code and message.
 */
public class ItemProblem {

  protected String fLevel;

  protected String fCode;

  protected String fMsg;

  protected Object fData;

  public ItemProblem(String pLevel, String pCode, String pMsg, Object pData) {
    fLevel = pLevel;
    fCode = pCode;
    fMsg = pMsg;
    fData = pData;
  }

  public String getCode() {
    return fCode;
  }
}
