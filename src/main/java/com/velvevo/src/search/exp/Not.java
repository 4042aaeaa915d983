/*
 * Negation that holds one sub-expression, read from its XML child element.
 */
package com.velvevo.src.search.exp;

import com.velvevo.src.search.ISearchExp;
import com.velvevo.src.search.helpers.base.ExpBase;
import com.velvevo.src.search.helpers.base.SaxHandlerExpBase;

import eu.velvevo.commons.util.xml.IFragmentSaxHandler;

import org.xml.sax.Attributes;

/**
 * True when its sub-expression (its child element in XML) is false.
 */
public class Not extends ExpBase {

  public static String ID = "com.velvevo.src.search.exp.Not";

  /**
   * Null until a child element is read. With several child elements each one overwrites it, so the
   * last one is kept.
   */
  protected ISearchExp fSubExp;

  @Override
  public String getIdExp() {
    return ID;
  }

  public ISearchExp getSubExp() {
    return fSubExp;
  }

  @Override
  public IFragmentSaxHandler initFromXml(Attributes pAtts) throws Exception {
    return new SaxHandlerExpBase() {
      @Override
      protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
        // newExp also installs the handler for the child's own elements, so a nested And or Not
        // still reads its members.
        fSubExp = newExp(pUri, pLocalName, pQName, pAttributes);
        return true;
      }
    };
  }
}
