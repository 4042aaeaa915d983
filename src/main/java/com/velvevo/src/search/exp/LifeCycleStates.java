package com.velvevo.src.search.exp;

import com.velvevo.src.search.ISearchFunction;
import com.velvevo.src.search.func.ImmutableFunc;
import com.velvevo.src.search.helpers.base.ExpBase;
import com.velvevo.src.search.helpers.base.SaxHandlerExpBase;

import eu.velvevo.commons.util.xml.IFragmentSaxHandler;

import org.xml.sax.Attributes;

/**
 * Life cycle criterion: state in a list (lcStates), state date compared by lcDateOp with lcDate, and
 * lcBys. Each is an attribute or a child element; an absent one does not filter.
 */
public class LifeCycleStates extends ExpBase {

  public static String ID = "com.velvevo.src.search.exp.LifeCycleStates";

  /** State of a node with no life cycle or an empty state. */
  public static final String DEFAULT_STATE = "default";

  protected ISearchFunction fLcStates = ImmutableFunc.NULL;
  protected ISearchFunction fLcDate = ImmutableFunc.NULL;
  protected String fLcDateOp = "=";
  protected ISearchFunction fLcBys = ImmutableFunc.NULL;

  @Override
  public String getIdExp() {
    return ID;
  }

  public ISearchFunction getLcStates() {
    return fLcStates;
  }

  public ISearchFunction getLcDate() {
    return fLcDate;
  }

  public String getLcDateOp() {
    return fLcDateOp;
  }

  public ISearchFunction getLcBys() {
    return fLcBys;
  }

  @Override
  public IFragmentSaxHandler initFromXml(Attributes pAtts) throws Exception {
    String vVal = pAtts.getValue("lcDateOp");
    if (vVal != null)
      fLcDateOp = vVal;
    vVal = pAtts.getValue("lcStates");
    if (vVal != null)
      fLcStates = new ImmutableFunc(vVal);
    vVal = pAtts.getValue("lcDate");
    if (vVal != null)
      fLcDate = new ImmutableFunc(vVal);
    vVal = pAtts.getValue("lcBys");
    if (vVal != null)
      fLcBys = new ImmutableFunc(vVal);
    return new SaxHandlerExpBase() {
      @Override
      protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
        if (pLocalName == "lcStates")
          fLcStates = newFunc(pAttributes);
        else if (pLocalName == "lcDate")
          fLcDate = newFunc(pAttributes);
        else if (pLocalName == "lcBys")
          fLcBys = newFunc(pAttributes);
        return false;
      }
    };
  }
}
