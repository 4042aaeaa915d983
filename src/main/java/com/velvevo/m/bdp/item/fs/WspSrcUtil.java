package com.velvevo.m.bdp.item.fs;

import com.velvevo.m.bdp.module.rename.IHRenamingPlan;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.ids.IFindUriByIdAspect;

import eu.velvevo.wsp.item.IWspSrc.WspNodeType;

/**
 * Uris of the workspaces. "" is the workspace; the first name of an uri that has an extension ("doc.xml") is an item,
 * the names below it are its resources, the names above spaces; an item's own space adds IISPACE_SUFFIX to its name.
 */
public class WspSrcUtil {

  public static final String IISPACE_SUFFIX = "_";

  public static final String PREFIX_EXTERNAL = "/~ext/";

  protected static final ThreadLocal<IHRenamingPlan> sRenamingPlan = new ThreadLocal<IHRenamingPlan>();

  /** @return the uri of the item pUri is in (pUri itself for an item), null if none. */
  public static String getItemUri(String pUri) {
    int vStart = 0;
    while (vStart < pUri.length()) {
      int vEnd = pUri.indexOf('/', vStart + 1);
      if (vEnd < 0)
        vEnd = pUri.length();
      String vName = pUri.substring(vStart + 1, vEnd);
      if (vName.indexOf('.') > 0 && !vName.endsWith(IISPACE_SUFFIX))
        return pUri.substring(0, vEnd);
      vStart = vEnd;
    }
    return null;
  }

  public static WspNodeType getWspNodeType(String pUri) {
    if (pUri.length() == 0)
      return WspNodeType.wsp;
    String vItemUri = getItemUri(pUri);
    return vItemUri == null ? WspNodeType.space : vItemUri.length() == pUri.length() ? WspNodeType.item : WspNodeType.res;
  }

  public static String getIISpaceUri(String pUri) {
    return pUri + IISPACE_SUFFIX;
  }

  public static boolean isExternalUri(String pUri) {
    return pUri.startsWith(PREFIX_EXTERNAL);
  }

  /** @return the node of the workspace at pUri: a space, an item or a resource. */
  public static ISrcNode findWspNodeByUri(HWorkspaceFs pWsp, String pUri) throws Exception {
    switch (getWspNodeType(pUri)) {
      case item:
        synchronized (pWsp) {
          return pWsp.xGetOrCreateItemCache(pUri, true).getSource();
        }
      case res:
        return findWspNodeByUri(pWsp, getItemUri(pUri)).findNodeByUri(pUri);
      default:
        return new WspSrcNodeSpace(pWsp.getSrcRoot().findNodeByUri(pUri), pWsp);
    }
  }

  /** @return the uri of the src id in the workspace, null if not found or if the sources have no ids. */
  public static String findUriById(HWorkspaceFs pWsp, String pSrcId) throws Exception {
    IFindUriByIdAspect vFinder = pWsp.getSrcRoot().getAspect(IFindUriByIdAspect.TYPE);
    return vFinder != null ? vFinder.findUriById(pSrcId) : null;
  }

  public static ISrcNode findWspNodeById(HWorkspaceFs pWsp, String pSrcId) throws Exception {
    String vUri = findUriById(pWsp, pSrcId);
    return vUri != null ? findWspNodeByUri(pWsp, vUri) : null;
  }

  /** @return the renaming plan of the copy running in this thread, null if none. */
  public static IHRenamingPlan getCurrentRenamingPlan() {
    return sRenamingPlan.get();
  }

  public static void setCurrentRenamingPlan(IHRenamingPlan pPlan) {
    sRenamingPlan.set(pPlan);
  }
}
