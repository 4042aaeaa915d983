/*
 * Link-following criteria hold a start path and optional link-name filters as search functions.
 * initFromXml first reads the path, linkName and linkNamePattern attributes. It then always
 * returns a handler, through which child elements with the same names replace those values.
 */
package com.velvevo.src.search.helpers.base;

import com.velvevo.src.search.ISearchFunction;
import com.velvevo.src.search.func.ImmutableFunc;

import eu.velvevo.commons.util.xml.IFragmentSaxHandler;

import java.util.regex.Pattern;

import org.xml.sax.Attributes;

/**
 * Expression following links from a start path, optionally only links of a name (linkName) or of a name
 * pattern (linkNamePattern). Each is an attribute or a child element.
 */
public abstract class ExpNamedLinkBase extends ExpBase {

  protected ISearchFunction fPath = ImmutableFunc.EMPTYSTRING;
  /**
   * Both filters start as NULL, which means links are not filtered by name.
   */
  protected ISearchFunction fLinkName = ImmutableFunc.NULL;
  protected ISearchFunction fLinkNamePattern = ImmutableFunc.NULL;

  public ISearchFunction getPath() {
    return fPath;
  }

  /**
   * Returns this so that calls can be chained.
   */
  public ExpNamedLinkBase setStartPath(String pPath) {
    fPath = new ImmutableFunc(pPath);
    return this;
  }

  public ISearchFunction getLinkName() {
    return fLinkName;
  }

  public ISearchFunction getLinkNamePattern() {
    return fLinkNamePattern;
  }

  @Override
  public IFragmentSaxHandler initFromXml(Attributes pAtts) throws Exception {
    String vVal = pAtts.getValue("path");
    if (vVal != null)
      fPath = new ImmutableFunc(vVal);
    vVal = pAtts.getValue("linkName");
    if (vVal != null)
      fLinkName = new ImmutableFunc(vVal);
    vVal = pAtts.getValue("linkNamePattern");
    // The attribute pattern is compiled while reading, so an invalid expression makes initFromXml
    // fail with a PatternSyntaxException. A linkNamePattern child element gives a string or data
    // function instead of a Pattern.
    if (vVal != null)
      fLinkNamePattern = new ImmutableFunc(Pattern.compile(vVal));
    return new SaxHandlerExpBase() {
      @Override
      protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
        if (pLocalName == "path")
          fPath = newFunc(pAttributes);
        else if (pLocalName == "linkName")
          fLinkName = newFunc(pAttributes);
        else if (pLocalName == "linkNamePattern")
          fLinkNamePattern = newFunc(pAttributes);
        return false;
      }
    };
  }
}
