/*
 * Holds an item whose generator modules fill in its title, signature, attributes and content
 * problems through the setters and add methods. Attributes and problems are kept in lists in the
 * order they were added. getStatus and getContentProblemByCode are worked out from the problem
 * list on every call, and the item stores no separate status.
 */
package eu.velvevo.wsp.item.impl;

import com.velvevo.m.bdp.item.IHWorkspace;

import eu.velvevo.wsp.item.IItem;
import eu.velvevo.wsp.item.IItemAttr;
import eu.velvevo.wsp.objecttype.IItemType;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Item of a workspace, filled by the generator modules of its type.
 */
public class Item extends ItemDef implements IItem {

  /** Attribute of an item. */
  public static class Attr implements IItemAttr {
    protected String fAttrType, fName, fRefUri;

    public Attr(String pAttrType, String pName, String pRefUri) {
      // The type is interned so that callers can compare it with ==; a null type throws
      // NullPointerException here.
      fAttrType = pAttrType.intern();
      fName = pName;
      fRefUri = pRefUri;
    }

    @Override
    public String getAttrType() {
      return fAttrType;
    }

    @Override
    public String getName() {
      return fName;
    }

    @Override
    public String getRefUri() {
      return fRefUri;
    }
  }

  protected String fTitle;

  protected String fSgn;

  /**
   * Duplicate attributes are kept; nothing checks for them.
   */
  protected List<IItemAttr> fAttrs = new ArrayList<IItemAttr>();

  protected List<ItemProblem> fProblems = new ArrayList<ItemProblem>();

  public Item(IHWorkspace pWorkspace, IItemType pItemType, String pUri) {
    // Only the key of the item type is kept, and ItemDef stores the workspace and the uri.
    super(pWorkspace, pUri, pItemType.getUriSs());
  }

  @Override
  public String getTitle() {
    return fTitle;
  }

  @Override
  public void setTitle(String pTitle) {
    fTitle = pTitle;
  }

  @Override
  public String getSgn() {
    return fSgn;
  }

  @Override
  public void setSgn(String pSgn) {
    fSgn = pSgn;
  }

  @Override
  public int getStatus() {
    // The list is scanned on each call: one Warning plus one Error gives 1, while only warnings or
    // no problems give 0.
    for (ItemProblem vPb : fProblems)
      if (vPb.getLevel().equals("Error"))
        return 1;
    return 0;
  }

  @Override
  public int countAttrs() {
    return fAttrs.size();
  }

  @Override
  public Iterator<IItemAttr> getAttrs() {
    // The iterator runs over the live list, so its remove changes the item itself.
    return fAttrs.iterator();
  }

  @Override
  public void addAttr(String pAttrType, String pName, String pRefUri) {
    fAttrs.add(new Attr(pAttrType, pName, pRefUri));
  }

  @Override
  public ItemProblem getContentProblemByCode(String pCode) {
    // When several problems share a code, the first one added is returned; null means no problem
    // has this code.
    for (ItemProblem vPb : fProblems)
      if (vPb.getCode().equals(pCode))
        return vPb;
    return null;
  }

  @Override
  public void addContentError(String pCode, String pMsg, Object pData) {
    // The level "Error" must match the string that getStatus compares against.
    fProblems.add(new ItemProblem("Error", pCode, pMsg, pData));
  }

  @Override
  public void addContentWarning(String pCode, String pMsg, Object pData) {
    fProblems.add(new ItemProblem("Warning", pCode, pMsg, pData));
  }
}
