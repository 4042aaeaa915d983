/*
 * Property regexp expression. `initFromXml` reads the property name and multi-valued flag, then
 * either compiles the `regexp` attribute into a constant pattern function or returns
 * `RegexpSaxHandler` to read it from a nested element.
 */
package com.velvevo.wsp.src.search.exp;

import com.velvevo.src.search.ISearchFunction;
import com.velvevo.src.search.func.ImmutableFunc;
import com.velvevo.src.search.helpers.base.ExpPropNameBase;
import com.velvevo.src.search.helpers.base.ExpPropNameMultiValBase;

import eu.velvevo.commons.util.xml.IFragmentSaxHandler;

import java.util.regex.Pattern;

import org.xml.sax.Attributes;

public class ItemPropsRegexp extends ExpPropNameMultiValBase {

  public static String ID = "com.velvevo.wsp.src.search.exp.ItemPropsRegexp";

  protected ISearchFunction fRegexp = ImmutableFunc.NULL;

  public ItemPropsRegexp() {}
  
  @Override
  public String getIdExp() {
    return ID;
  }

  public ISearchFunction getRegexp() {
    return fRegexp;
  }

  
  /**
   * Writes the outer `fRegexp` from a nested regexp element and delegates every element to the
   * property-name handler.
   */
  public class RegexpSaxHandler extends ExpPropNameBase.PropNameSaxHandler {
    
    protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
      if(pLocalName == "regexp") {
        fRegexp = newFunc(pAttributes);
      }
      return super.xStartElement(pUri, pLocalName, pQName, pAttributes);
    }
  }
  
  @Override
  public IFragmentSaxHandler initFromXml(Attributes pAtts) throws Exception {
    boolean vPropNameOk = initPropName(pAtts);
    initMultiValued(pAtts);
    String vRegexp = pAtts.getValue("regexp");
    if(vRegexp != null) {
      // Compiled at parse time, so an invalid pattern raises `PatternSyntaxException` from
      // `initFromXml`.
      fRegexp = new ImmutableFunc(Pattern.compile(vRegexp));
      return vPropNameOk ? null : new ExpPropNameBase.PropNameSaxHandler();
    } else {
      return new RegexpSaxHandler();
    }
  }

}
