package com.velvevo.m.bdp.item.fs;

import com.velvevo.m.bdp.module.save.HStreamHandler;
import com.velvevo.s.co.transform.HTransformParams;
import com.velvevo.src.ISrcContent;
import com.velvevo.src.ISrcNode;

import java.io.File;
import java.io.InputStream;

import org.w3c.dom.Document;

/**
 * Data of an item cache shared by the nodes of the item: its node and the objects built from its content.
 */
public class XItemCacheData {

  protected XItemCache fItemCache;

  protected WspSrcNodeItem fWspSrcNodeItem;

  protected Document fDom;

  protected String fDomUri;

  protected long fDomLastModif;

  public XItemCacheData(XItemCache pItemCache, ISrcNode pSubSource) {
    fItemCache = pItemCache;
    fWspSrcNodeItem = new WspSrcNodeItem(pSubSource, this);
  }

  public XItemCache getItemCache() {
    return fItemCache;
  }

  public WspSrcNodeItem getWspSrcNodeItem() {
    return fWspSrcNodeItem;
  }

  /** @return the content of the node (the item or one of its resources) as a DOM, null if it is not XML. */
  public Document getDom(WspSrcNodeItem pNode) throws Exception {
    ISrcNode vSub = pNode.getSubSrcNode();
    synchronized (fItemCache.getWsp()) {
      long vLastModif = vSub.getLastModif();
      if (fDom == null || vLastModif != fDomLastModif || !vSub.getSrcUri().equals(fDomUri)) {
        InputStream vIn = vSub.getContentStatus() == ISrcContent.CONTENTSTATUS_EXIST ? vSub.newInputStream(false) : null;
        if (vIn == null)
          return null;
        HStreamHandler vHandler = new HStreamHandler(vIn);
        fDom = vHandler.getDom(vSub.getSrcUri());
        vHandler.hCloseAndPurgeCache();
        fDomUri = vSub.getSrcUri();
        fDomLastModif = vLastModif;
      }
      return fDom;
    }
  }

  /** @return the behaviour sheet of the node; none is built in this workspace (no agent engine), so null. */
  public Object getBs(WspSrcNodeItem pNode) throws Exception {
    return null;
  }

  /** @return the agent bag of the node; none is built in this workspace (no agent engine), so null. */
  public Object getAgtBag(WspSrcNodeItem pNode) throws Exception {
    return null;
  }

  /** @return the result of the transformation as a file; this workspace has no transformer, so null. */
  public File transformAsStream(WspSrcNodeItem pNode, boolean pIsFolder, HTransformParams pParams, Object pOptions) throws Exception {
    return null;
  }

  /** @return the result of the transformation as a node; this workspace has no transformer, so null. */
  public ISrcNode transformAsNode(WspSrcNodeItem pNode, boolean pIsFolder, HTransformParams pParams, Object pOptions) throws Exception {
    return null;
  }
}
