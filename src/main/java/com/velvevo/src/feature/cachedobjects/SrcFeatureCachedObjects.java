package com.velvevo.src.feature.cachedobjects;

import com.velvevo.src.ISrcContent;
import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.aspect.SrcAspectDef;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

/**
 * Objects built from the contents, taken from the source's cache when it has one.
 */
public class SrcFeatureCachedObjects {

  /** The DOM of an XML content. */
  public static final ISrcAspectDef<ICachedObjectAspect> DOM_ASPECT_TYPE = new SrcAspectDef<>(ICachedObjectAspect.class, SrcAspectDef.READ_CONTENT, 1);

  /**
   * DOM of the content: the cached one if the source has a DOM cache, otherwise parsed from its
   * stream (namespace aware). Null if the content has no stream.
   */
  public static Document getDom(ISrcContent pSrc, boolean pCheckUpdates) throws Exception {
    ICachedObjectAspect vCache = pSrc.getAspect(DOM_ASPECT_TYPE);
    if (vCache != null)
      return (Document) vCache.getCachedObject(DOM_ASPECT_TYPE, pCheckUpdates);
    InputStream vIn = pSrc.newInputStream(true);
    if (vIn == null)
      return null;
    try {
      DocumentBuilderFactory vFactory = DocumentBuilderFactory.newInstance();
      vFactory.setNamespaceAware(true);
      return vFactory.newDocumentBuilder().parse(vIn);
    } finally {
      vIn.close();
    }
  }
}
