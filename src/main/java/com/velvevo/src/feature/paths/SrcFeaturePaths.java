/*
 * Resolves slash-separated paths from a node into nodes. A node's own IPathResolverAspect is used
 * when present; otherwise the path is turned into a uri of the node's tree and that uri is looked
 * up. newSrcNodeResolver wraps this lookup as an XSLT URIResolver that opens the files it finds as
 * streams.
 */
package com.velvevo.src.feature.paths;

import com.velvevo.src.ISrcContent;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.aspect.AspectNotFoundException;
import com.velvevo.src.feature.ids.IFindUriByIdAspect;
import com.velvevo.src.feature.ids.SrcFeatureIds;
import com.velvevo.src.feature.uris.SrcFeatureUris;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.URIResolver;
import javax.xml.transform.stream.StreamSource;

/**
 * Path resolution. A node without IPathResolverAspect resolves the path into a uri of its tree
 * and looks that uri up.
 */
public class SrcFeaturePaths {

  public static boolean isPathId(String pPath) {
    return SrcFeatureIds.isSrcId(pPath);
  }

  public static ISrcNode findNodeByPath(ISrcNode pNode, String pPath, boolean pFromFile) throws Exception {
    IPathResolverAspect vResolver = pNode.getAspect(IPathResolverAspect.TYPE);
    if (vResolver != null)
      return vResolver.findNodeByPath(pPath, pFromFile);
    // A src id path is first turned into a uri. With no IFindUriByIdAspect this throws
    // AspectNotFoundException, and an id with no uri gives ISrcNode.NULL.
    if (isPathId(pPath)) {
      IFindUriByIdAspect vFinder = pNode.getAspect(IFindUriByIdAspect.TYPE);
      if (vFinder == null)
        throw new AspectNotFoundException(IFindUriByIdAspect.class.getName());
      pPath = vFinder.findUriById(pPath);
      if (pPath == null)
        return ISrcNode.NULL;
    }
    StringBuilder vUri = new StringBuilder();
    // Relative paths start from the node's uri, or from its parent's when pFromFile is true. For
    // example, node "/a/b", pFromFile true and path "../c/./d" start at "/a"; ".." cuts that to
    // "", and the result is "/c/d".
    if (!pPath.startsWith("/"))
      vUri.append(pFromFile ? SrcFeatureUris.extractParentFromUri(pNode.getSrcUri()) : pNode.getSrcUri());
    for (String vName : pPath.split("/")) {
      if (vName.length() == 0 || vName.equals(".")) {
        continue;
      } else if (vName.equals("..")) {
        // ".." drops the last segment. At the root, lastIndexOf gives -1 or 0, so the uri stays ""
        // and never goes above the root.
        vUri.setLength(Math.max(vUri.lastIndexOf("/"), 0));
      } else {
        vUri.append('/').append(vName);
      }
    }
    return pNode.findNodeByUri(vUri.toString());
  }

  /**
   * XSL uri resolver reading the files found by path from pSrc (relative paths start at its
   * parent). Paths that give no file go to pParentResolver, if any.
   */
  public static URIResolver newSrcNodeResolver(final ISrcNode pSrc, final URIResolver pParentResolver) {
    return new URIResolver() {
      public Source resolve(String pHref, String pBase) throws TransformerException {
        try {
          ISrcNode vNode = findNodeByPath(pSrc, pHref, true);
          // Only existing contents are read. A missing node falls through to the parent resolver,
          // while any lookup failure becomes a TransformerException.
          if (vNode != null && vNode.getContentStatus() == ISrcContent.CONTENTSTATUS_EXIST)
            return new StreamSource(vNode.newInputStream(true));
        } catch (Exception e) {
          throw new TransformerException(e);
        }
        return pParentResolver != null ? pParentResolver.resolve(pHref, pBase) : null;
      }
    };
  }
}
