/*
 * Parameterless search expression identified by `ID`; `initFromXml` ignores every attribute and
 * returns null, so no nested XML is parsed.
 */
package com.velvevo.wsp.src.search.exp;

import com.velvevo.src.search.helpers.base.ExpBase;

import eu.velvevo.commons.util.xml.IFragmentSaxHandler;

import org.xml.sax.Attributes;

public class ItemOrphan extends ExpBase {

  public static String ID = "com.velvevo.wsp.src.search.exp.ItemOrphan";

  public ItemOrphan() {}
  
  @Override
  public String getIdExp() {
    return ID;
  }
  
  @Override
  public IFragmentSaxHandler initFromXml(Attributes pAtts) throws Exception {
    return null;
  }

}
