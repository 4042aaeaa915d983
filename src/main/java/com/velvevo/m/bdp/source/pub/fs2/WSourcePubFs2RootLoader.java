package com.velvevo.m.bdp.source.pub.fs2;

import eu.velvevo.commons.util.xml.IObjectLoader;
import eu.velvevo.core.universe.UniverseSubLoaderBase;

import org.xml.sax.Attributes;

/**
 * Loader of a publication root of the universe: attributes nameFolder and cdServiceRepos (code of the repository service).
 */
public class WSourcePubFs2RootLoader extends UniverseSubLoaderBase implements IObjectLoader<WSourcePubFs2Root> {

  protected WSourcePubFs2Root fRoot;

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    if (!isRootElt()) return false;
    fRoot = new WSourcePubFs2Root(pAttributes.getValue("nameFolder"));
    fRoot.fCdServiceRepos = pAttributes.getValue("cdServiceRepos");
    fRoot.setOwner(fUniverse);
    return true;
  }

  @Override
  public WSourcePubFs2Root getLoadedObject() {
    return fRoot;
  }
}
