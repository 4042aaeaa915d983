package eu.velvevo.wsp.item;

import eu.velvevo.wsp.item.impl.ItemProblem;

import java.util.Iterator;

/**
 * Item filled from its content: title, signature, attributes and content problems.
 */
public interface IItem extends IItemDef {

  public String getTitle();

  public void setTitle(String pTitle);

  /** @return the signature (e.g. the kind of root element), used to choose facets. */
  public String getSgn();

  public void setSgn(String pSgn);

  /** @return 0 if the content has no error (warnings aside), 1 otherwise. */
  public int getStatus();

  public int countAttrs();

  public Iterator<IItemAttr> getAttrs();

  public void addAttr(String pAttrType, String pName, String pRefUri);

  public ItemProblem getContentProblemByCode(String pCode);

  public void addContentError(String pCode, String pMsg, Object pData);

  public void addContentWarning(String pCode, String pMsg, Object pData);
}
