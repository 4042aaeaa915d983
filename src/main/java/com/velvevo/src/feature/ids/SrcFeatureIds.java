package com.velvevo.src.feature.ids;

import com.velvevo.src.ISrcContent;
import com.velvevo.src.ISrcNode;

/**
 * Src ids: "id:" followed by the id value of the storage. A ref uri is the src id of a node when
 * it has one, else its uri.
 */
public class SrcFeatureIds {

  public static final String SRCID_PREFIX = "id:";

  /** null stays null. */
  public static String buildSrcIdFromIdValue(String pIdValue) {
    return pIdValue != null ? SRCID_PREFIX + pIdValue : null;
  }

  /** Id value of a src id, null if pSrcId is not a src id. */
  public static String extractIdValueFromSrcId(String pSrcId) {
    return isSrcId(pSrcId) ? pSrcId.substring(SRCID_PREFIX.length()) : null;
  }

  public static boolean isSrcId(String pString) {
    return pString != null && pString.startsWith(SRCID_PREFIX);
  }

  /** Src id of the source, null if it has none. */
  public static String getSrcId(ISrcContent pSrc) throws Exception {
    IIdAspect vId = pSrc.getAspect(IIdAspect.TYPE);
    return vId != null ? vId.getSrcId(false) : null;
  }

  /** Src id of the source, created if needed; null if the source cannot have one. */
  public static String getOrCreateSrcId(ISrcContent pSrc) throws Exception {
    IIdAspect vId = pSrc.getAspect(IIdAspect.TYPE);
    return vId != null ? vId.getSrcId(true) : null;
  }

  public static String getRefUri(ISrcNode pNode) throws Exception {
    String vId = getSrcId(pNode);
    return vId != null ? vId : pNode.getSrcUri();
  }

  /** Node of a ref uri (src id or uri) in the tree of pRoot. */
  public static ISrcNode findNodeByRefUri(ISrcNode pRoot, String pRefUri) throws Exception {
    if (isSrcId(pRefUri)) {
      IFindNodeByIdAspect vFinder = pRoot.getAspect(IFindNodeByIdAspect.TYPE);
      if (vFinder != null)
        return vFinder.findNodeById(pRefUri);
      IFindUriByIdAspect vUriFinder = pRoot.getAspect(IFindUriByIdAspect.TYPE);
      String vUri = vUriFinder != null ? vUriFinder.findUriById(pRefUri) : null;
      return vUri != null ? pRoot.findNodeByUri(vUri) : ISrcNode.NULL;
    }
    return pRoot.findNodeByUri(pRefUri);
  }
}
