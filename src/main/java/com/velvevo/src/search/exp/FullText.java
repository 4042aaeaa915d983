package com.velvevo.src.search.exp;

import com.velvevo.src.search.ISearchFunction;
import com.velvevo.src.search.func.ImmutableFunc;
import com.velvevo.src.search.helpers.base.ExpBase;
import com.velvevo.src.search.helpers.base.SaxHandlerExpBase;

import eu.velvevo.commons.util.xml.IFragmentSaxHandler;

import org.xml.sax.Attributes;

/**
 * Full-text criterion on the text given by the rawTextSearch attribute or child element.
 */
public class FullText extends ExpBase {

  public static String ID = "com.velvevo.src.search.exp.FullText";

  /** Data keys of the results and of the score set on the rows (compared by identity). */
  public static final String DATAKEY_FULLTEXTRESULTS = "fullTextResults";
  public static final String DATAKEY_FULLTEXTSCORE = "fullTextScore";

  /**
   * Results of a full-text match on one item.
   */
  public interface FullTextResults {

    public float getScore();
  }

  protected ISearchFunction fRawTextSearch = ImmutableFunc.EMPTYSTRING;

  @Override
  public String getIdExp() {
    return ID;
  }

  public ISearchFunction getRawTextSearch() {
    return fRawTextSearch;
  }

  @Override
  public IFragmentSaxHandler initFromXml(Attributes pAtts) throws Exception {
    String vText = pAtts.getValue("rawTextSearch");
    if (vText != null) {
      fRawTextSearch = new ImmutableFunc(vText);
      return null;
    }
    return new SaxHandlerExpBase() {
      @Override
      protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
        if (pLocalName == "rawTextSearch")
          fRawTextSearch = newFunc(pAttributes);
        return false;
      }
    };
  }
}
