package com.velvevo.src.act;

import eu.velvevo.commons.syntax.json.IJsonisable;
import eu.velvevo.commons.util.lang.IAdaptable;

/**
 * Content touched by an act, known by its src id.
 */
public interface IActTouchedContent extends IAdaptable, IJsonisable {

  public String getActTouchedSrcId();
}
