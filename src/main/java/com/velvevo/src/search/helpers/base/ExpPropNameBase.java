package com.velvevo.src.search.helpers.base;

import com.velvevo.src.search.ISearchFunction;
import com.velvevo.src.search.func.ImmutableFunc;

import org.xml.sax.Attributes;

/**
 * Expression on a property, named by the propName attribute or by a propName child element.
 */
public abstract class ExpPropNameBase extends ExpBase {

  protected ISearchFunction fPropName = ImmutableFunc.NULL;

  /** Reads the propName attribute; false if absent. */
  public boolean initPropName(Attributes pAtts) {
    String vName = pAtts.getValue("propName");
    if (vName == null)
      return false;
    fPropName = new ImmutableFunc(vName);
    return true;
  }

  /**
   * Reads a propName child element.
   */
  public class PropNameSaxHandler extends SaxHandlerExpBase {

    @Override
    protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
      if (pLocalName == "propName")
        fPropName = newFunc(pAttributes);
      return false;
    }
  }
}
