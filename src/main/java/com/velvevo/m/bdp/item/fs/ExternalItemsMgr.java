package com.velvevo.m.bdp.item.fs;

import eu.velvevo.wsp.item.IWspSrc;

import java.util.Iterator;
import java.util.TreeMap;

/**
 * External items of a workspace: items of other workspaces (uris under WspSrcUtil.PREFIX_EXTERNAL) that its items
 * point to.
 */
public class ExternalItemsMgr {

  protected HWorkspaceFs fWsp;

  public ExternalItemsMgr(HWorkspaceFs pWsp) {
    fWsp = pWsp;
  }

  /** @return the nodes of the external items pointed to by items of the workspace, sorted by uri. */
  public Iterator<IWspSrc> getExternalsItemsInUse() {
    TreeMap<String, IWspSrc> vItems = new TreeMap<String, IWspSrc>();
    synchronized (fWsp) {
      for (XItemCache vCache : fWsp.fItemCaches.values())
        if (WspSrcUtil.isExternalUri(vCache.getUri()) && vCache.getFirstPointer() != null)
          vItems.put(vCache.getUri(), vCache.getSource());
    }
    return vItems.values().iterator();
  }
}
