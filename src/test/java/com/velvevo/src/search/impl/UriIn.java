package com.velvevo.src.search.impl;

import com.velvevo.src.search.helpers.base.ExpBase;

import eu.velvevo.commons.util.xml.IFragmentSaxHandler;

import java.util.Set;

import org.xml.sax.Attributes;

/**
 * Test criterion: the row uri is one of the space separated 'uris'; searchable unless 'matchOnly'.
 */
public class UriIn extends ExpBase {
  protected Set<String> fUris;
  protected boolean fMatchOnly;

  @Override
  public String getIdExp() {
    return getClass().getName();
  }

  @Override
  public IFragmentSaxHandler initFromXml(Attributes pAtts) {
    fUris = Set.of(pAtts.getValue("uris").split(" "));
    fMatchOnly = pAtts.getValue("matchOnly") != null;
    return null;
  }
}
