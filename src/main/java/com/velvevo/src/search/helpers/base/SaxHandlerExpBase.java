package com.velvevo.src.search.helpers.base;

import com.velvevo.src.search.ISearchExp;
import com.velvevo.src.search.ISearchFunction;
import com.velvevo.src.search.func.DataFunc;
import com.velvevo.src.search.func.ImmutableFunc;

import eu.velvevo.commons.util.xml.FragmentSaxHandlerBase;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * SAX handler of search XML: the children of an expression element made by newExp go to the handler
 * its initFromXml returned (or are skipped), whatever xStartElement returns.
 */
public abstract class SaxHandlerExpBase extends FragmentSaxHandlerBase {

  /** Package of the expressions named without a package. */
  public static final String EXP_PACKAGE = "com.velvevo.src.search.exp.";

  /** True once newExp has made the expression of the element being started. */
  protected boolean fExpStarted;

  /** Called at the end of each element whose xStartElement returned true. */
  protected void xEndElement(String pUri, String pLocalName, String pQName) throws Exception {
  }

  @Override
  public void startElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws SAXException {
    fExpStarted = false;
    super.startElement(pUri, pLocalName, pQName, pAttributes);
    if (fExpStarted && fSubDepth == 0) {
      fSubDepth = 1;
      fDepth--;
    }
  }

  @Override
  public void endElement(String pUri, String pLocalName, String pQName) throws SAXException {
    boolean vOwn = fSubDepth == 0;
    super.endElement(pUri, pLocalName, pQName);
    if (vOwn) {
      try {
        xEndElement(pUri, pLocalName, pQName);
      } catch (SAXException e) {
        throw e;
      } catch (Exception e) {
        throw new SAXException(e);
      }
    }
  }

  /**
   * Function given by the attributes: dataKey gives a {@link DataFunc}, value a constant; none gives
   * {@link ImmutableFunc#NULL}.
   */
  protected ISearchFunction newFunc(Attributes pAtts) {
    String vKey = pAtts.getValue("dataKey");
    if (vKey != null)
      return new DataFunc(vKey);
    String vValue = pAtts.getValue("value");
    return vValue != null ? new ImmutableFunc(vValue) : ImmutableFunc.NULL;
  }

  /**
   * Expression of the element being started. Its local name is the id of the expression (the class
   * name; without a package, the class is taken in {@link #EXP_PACKAGE}).
   */
  protected ISearchExp newExp(String pUri, String pLocalName, String pQName, Attributes pAtts) throws Exception {
    String vId = pLocalName.indexOf('.') < 0 ? EXP_PACKAGE + pLocalName : pLocalName;
    ExpBase vExp = Class.forName(vId).asSubclass(ExpBase.class).getDeclaredConstructor().newInstance();
    setSubHandler(vExp.initFromXml(pAtts));
    fExpStarted = true;
    return vExp;
  }
}
