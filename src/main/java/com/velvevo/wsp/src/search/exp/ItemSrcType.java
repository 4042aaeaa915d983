/*
 * Filters by source node type using a bit mask. The mask comes from the `srcTypes` attribute
 * parsed as an integer, or from a nested `srcTypes` element turned into a function.
 */
package com.velvevo.wsp.src.search.exp;

import com.velvevo.src.search.ISearchFunction;
import com.velvevo.src.search.func.ImmutableFunc;
import com.velvevo.src.search.helpers.base.ExpBase;
import com.velvevo.src.search.helpers.base.SaxHandlerExpBase;

import eu.velvevo.commons.util.xml.IFragmentSaxHandler;

import org.xml.sax.Attributes;

public class ItemSrcType extends ExpBase {

  /**
   * Flags are distinct powers of two so they can be combined. For example, 8 | 32 = 40 selects
   * item files and resource files.
   */
  public static final int SRCTYPE_WSP = 1;
  public static final int SRCTYPE_SPACE = 2;
  public static final int SRCTYPE_ITEMFOLDER = 4;
  public static final int SRCTYPE_ITEMFILE = 8;
  public static final int SRCTYPE_RESFOLDER = 16;
  public static final int SRCTYPE_RESFILE = 32;
  
  public static String ID = "com.velvevo.wsp.src.search.exp.ItemSrcType";

  /**
   * Keeps `ImmutableFunc.ZEROINT` when neither the attribute nor the element is given.
   */
  protected ISearchFunction fSrcTypes = ImmutableFunc.ZEROINT;
    
  public ItemSrcType() {}

  @Override
  public String getIdExp() {
    return ID;
  }
  
  public ISearchFunction getSrcTypes() {
    return fSrcTypes;
  }
  
  @Override
  public IFragmentSaxHandler initFromXml(Attributes pAtts) throws Exception {
    String vTypes = pAtts.getValue("srcTypes");
    if(vTypes != null) {
      // `Integer.parseInt` throws `NumberFormatException` on non-numeric text such as "8,32".
      fSrcTypes = new ImmutableFunc(Integer.parseInt(vTypes));
      return null;
    } else {
      return new SaxHandlerExpBase() {
        protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
          if(pLocalName == "srcTypes") {
            fSrcTypes = newFunc(pAttributes);
          }
          return false;
        }
      };
    }
  }

}
