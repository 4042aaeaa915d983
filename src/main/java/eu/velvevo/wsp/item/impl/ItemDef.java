/*
 * Holds the fixed location of an item: its workspace, its uri and the key of its type, all set in
 * the constructor. The code is not stored but taken from the uri when asked for.
 */
package eu.velvevo.wsp.item.impl;

import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.src.feature.uris.SrcFeatureUris;

import eu.velvevo.wsp.item.IItemDef;

/**
 * Definition of an item.
 */
public class ItemDef implements IItemDef {

  protected IHWorkspace fWorkspace;

  protected String fUri;

  protected String fUriSs;

  public ItemDef(IHWorkspace pWorkspace, String pUri, String pUriSs) {
    fWorkspace = pWorkspace;
    fUri = pUri;
    fUriSs = pUriSs;
  }

  @Override
  public IHWorkspace getWorkspace() {
    return fWorkspace;
  }

  @Override
  public String getUri() {
    return fUri;
  }

  @Override
  public String getUriSs() {
    return fUriSs;
  }

  @Override
  public String hGetCode() {
    // This is worked out from the uri on every call, so it always follows fUri.
    return SrcFeatureUris.extractLeafNameFromUri(fUri);
  }
}
