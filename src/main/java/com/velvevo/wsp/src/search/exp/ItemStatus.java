/*
 * Filters items by a status range. Defaults are `ZEROINT` and `Integer.MAX_VALUE`, so a missing
 * bound leaves that side of the range open. Each bound comes from an attribute parsed as an
 * integer or from a nested element turned into a function.
 */
package com.velvevo.wsp.src.search.exp;

import com.velvevo.src.search.ISearchFunction;
import com.velvevo.src.search.func.ImmutableFunc;
import com.velvevo.src.search.helpers.base.ExpBase;
import com.velvevo.src.search.helpers.base.SaxHandlerExpBase;

import eu.velvevo.commons.util.xml.IFragmentSaxHandler;

import org.xml.sax.Attributes;

public class ItemStatus extends ExpBase{

  /**
   * Upper default, so only a minimum restricts the range until a maximum is given.
   */
  protected static final ISearchFunction MAXINT = new ImmutableFunc(Integer.MAX_VALUE);

  public static String ID = "com.velvevo.wsp.src.search.exp.ItemStatus";

  protected ISearchFunction fItemStatusMin = ImmutableFunc.ZEROINT;
  protected ISearchFunction fItemStatusMax = MAXINT;
  
  @Override
  public String getIdExp() {
    return ID;
  }
  
  public ISearchFunction getItemStatusMin() {
    return fItemStatusMin;
  }

  public ISearchFunction getItemStatusMax() {
    return fItemStatusMax;
  }
  
  @Override
  public IFragmentSaxHandler initFromXml(Attributes pAtts) throws Exception {
    String vStatusMin = pAtts.getValue("itemStatusMin");
    if(vStatusMin != null) {
      // `parseInt` throws `NumberFormatException` on non-integer text.
      fItemStatusMin = new ImmutableFunc(Integer.parseInt(vStatusMin));
    }
    String vStatusMax = pAtts.getValue("itemStatusMax");
    if(vStatusMax != null) {
      fItemStatusMax = new ImmutableFunc(Integer.parseInt(vStatusMax));
    }
    // Parsing ends only when both bounds came from attributes. Otherwise a handler is returned
    // that can set either bound from nested elements, including one already set from an attribute.
    if(vStatusMin != null && vStatusMax != null ) {
      return null;
    } else {
      return new SaxHandlerExpBase() {
        protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
          if(pLocalName == "itemStatusMin") {
            fItemStatusMin = newFunc(pAttributes);
          }
          if(pLocalName == "itemStatusMax") {
            fItemStatusMax = newFunc(pAttributes);
          }
          return false;
        }
      };
    }
  }

}
