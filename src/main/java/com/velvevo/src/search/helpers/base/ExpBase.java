package com.velvevo.src.search.helpers.base;

import com.velvevo.src.search.ISearchExp;

import eu.velvevo.commons.util.xml.IFragmentSaxHandler;

import org.xml.sax.Attributes;

/**
 * Expression read from XML: its element is named by its id (see {@link SaxHandlerExpBase#newExp}).
 */
public abstract class ExpBase implements ISearchExp {

  /** Id of the expression: the full name of its class. */
  public abstract String getIdExp();

  /**
   * Reads the attributes of the expression element; returns the handler of its child elements, or null
   * if they are not read.
   */
  public abstract IFragmentSaxHandler initFromXml(Attributes pAtts) throws Exception;
}
