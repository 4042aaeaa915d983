/*
 * Matches against a regexp supplied either as the `regexpSgn` attribute, compiled at parse time,
 * or as a nested `regexpSgn` element turned into a function by `newFunc`.
 */
package com.velvevo.wsp.src.search.exp;

import com.velvevo.src.search.ISearchFunction;
import com.velvevo.src.search.func.ImmutableFunc;
import com.velvevo.src.search.helpers.base.ExpBase;
import com.velvevo.src.search.helpers.base.SaxHandlerExpBase;

import eu.velvevo.commons.util.xml.IFragmentSaxHandler;

import java.util.regex.Pattern;

import org.xml.sax.Attributes;

public class ItemSgnRegexp extends ExpBase {

  public static String ID = "com.velvevo.wsp.src.search.exp.ItemSgnRegexp";

  protected ISearchFunction fRegexpSgn = ImmutableFunc.NULL;

  public ItemSgnRegexp() {}
  
  @Override
  public String getIdExp() {
    return ID;
  }

  public ISearchFunction getRegexpSgn() {
    return fRegexpSgn;
  }
  
  @Override
  public IFragmentSaxHandler initFromXml(Attributes pAtts) throws Exception {
    String vRegexpSgn = pAtts.getValue("regexpSgn");
    if(vRegexpSgn != null) {
      // Compiling here makes an invalid pattern throw `PatternSyntaxException` during parsing; the
      // null return ends parsing.
      fRegexpSgn = new ImmutableFunc(Pattern.compile(vRegexpSgn));
      return null;
    } else {
      // Anonymous handler that sets `fRegexpSgn` when a `regexpSgn` element appears and returns
      // false for every element.
      return new SaxHandlerExpBase() {
        protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
          if(pLocalName == "regexpSgn") {
            fRegexpSgn = newFunc(pAttributes);
          }
          return false;
        }
      };
    }
  }

}
