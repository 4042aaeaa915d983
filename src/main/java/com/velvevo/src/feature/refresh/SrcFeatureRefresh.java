package com.velvevo.src.feature.refresh;

import com.velvevo.src.ISrcContent;
import com.velvevo.src.ISrcServer;

/**
 * Refresh of sources.
 */
public class SrcFeatureRefresh {

  /** @return false if pSrc cannot refresh itself (no IRefreshAspect) or is no longer usable. */
  public static boolean refresh(ISrcContent pSrc) throws Exception {
    IRefreshAspect vRefresh = pSrc.getAspect(IRefreshAspect.TYPE);
    return vRefresh != null && vRefresh.refresh();
  }

  /**
   * Keeps pOldContent if it refreshes itself, otherwise looks the uri up again on the server.
   */
  public static ISrcContent refreshContentFromServer(ISrcServer pServer, String pUri, ISrcContent pOldContent) throws Exception {
    if (pOldContent != null && refresh(pOldContent))
      return pOldContent;
    return pServer.findContentByUri(pUri);
  }
}
