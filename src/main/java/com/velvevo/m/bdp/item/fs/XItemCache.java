package com.velvevo.m.bdp.item.fs;

import com.velvevo.m.bdp.module.identif.HTreatIdentif;
import com.velvevo.m.bdp.module.save.HStreamHandler;
import com.velvevo.src.ISrcContent;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.ids.SrcFeatureIds;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.wsp.item.IItem;
import eu.velvevo.wsp.item.IItemAttr;
import eu.velvevo.wsp.item.impl.ItemDef;
import eu.velvevo.wsp.objecttype.IItemType;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Cache of an item of a workspace (type, item filled from its content) and of its links: its "Ref" attributes point to
 * the caches of other items, each cache chains the references to it. Guarded by the lock of the workspace.
 */
public class XItemCache {

  public static final int STATUS_INTERNAL_NOTLOADED = 0;

  public static final int STATUS_INTERNAL_LOADED = 1;

  /** The item left the workspace: its nodes must take the new cache of their uri. */
  public static final int STATUS_INTERNAL_REMOVED = -1;

  /**
   * Reference of an item (fItem) to another (fPtd, null while it does not resolve), chained with the other
   * references to fPtd.
   */
  public static class XRef {
    public XItemCache fItem;

    public XItemCache fPtd;

    public XRef fNextPointer;

    protected String fRefName;

    protected String fRefUri;

    public XRef(XItemCache pItem, String pRefName, String pRefUri) {
      fItem = pItem;
      fRefName = pRefName;
      fRefUri = pRefUri;
    }

    public String getRefName() {
      return fRefName;
    }
  }

  protected HWorkspaceFs fWsp;

  protected String fUri;

  protected int fInternalStatus = STATUS_INTERNAL_NOTLOADED;

  /** Last modification of the node when the cache was loaded. */
  public long fMemLastModif;

  protected IItemType fItemType;

  protected IItem fItem;

  protected String fId;

  /** Attributes of the item, flat triples (type, name, XRef for "Ref" attributes else the value). */
  protected Object[] fAttrs;

  protected XRef fFirstPointer;

  protected XItemCacheData fDatas;

  public XItemCache(HWorkspaceFs pWsp, String pUri) throws Exception {
    fWsp = pWsp;
    fUri = pUri;
    fDatas = new XItemCacheData(this, pWsp.getSrcRoot().findNodeByUri(pUri));
  }

  public HWorkspaceFs getWsp() {
    return fWsp;
  }

  public String getUri() {
    return fUri;
  }

  public int getInternalStatus() {
    return fInternalStatus;
  }

  public XItemCacheData getDatas() {
    return fDatas;
  }

  public WspSrcNodeItem getSource() {
    return fDatas.getWspSrcNodeItem();
  }

  public void setId(String pId) {
    fId = pId;
  }

  /** @return the item type, null if no type fits the uri. */
  public IItemType getItemType() throws Exception {
    xEnsureLoaded();
    return fItemType;
  }

  public String hGetTitle() throws Exception {
    xEnsureLoaded();
    return fItem != null ? fItem.getTitle() : null;
  }

  public String hGetSignature() throws Exception {
    xEnsureLoaded();
    return fItem != null ? fItem.getSgn() : null;
  }

  /** @return the status of the item (IItem.getStatus()), -1 if there is no item. */
  public int getPublicStatus() throws Exception {
    xEnsureLoaded();
    return fItem != null ? fItem.getStatus() : -1;
  }

  public Object[] hGetAttrs() throws Exception {
    xEnsureLoaded();
    return fAttrs;
  }

  /** @return the first reference of the chain of those pointing to this item. */
  public XRef getFirstPointer() {
    return fFirstPointer;
  }

  /** @return the definition of the item, null if it has no type. */
  public ItemDef hCreateItemDefFromCache() throws Exception {
    xEnsureLoaded();
    return fItemType != null ? new ItemDef(fWsp, fUri, fItemType.getUriSs()) : null;
  }

  /** @return the item as last filled, null if none. */
  public IItem hCreateItemFromCache() throws Exception {
    xEnsureLoaded();
    return fItem;
  }

  /** Reloads the cache, only if the node changed since the last load when pIfModified. */
  public void refresh(boolean pIfModified) throws Exception {
    synchronized (fWsp) {
      if (!pIfModified || fInternalStatus != STATUS_INTERNAL_LOADED || getSource().getSubSrcNode().getLastModif() != fMemLastModif)
        xLoad();
    }
  }

  /** Reloads the cache after its node was updated on behalf of pClient. */
  public void reloadAfterUpdate(Object pClient) throws Exception {
    synchronized (fWsp) {
      xLoad();
    }
  }

  /** The item left the workspace; its links to other items go if pUnlinkChilds. */
  public void hRemove(boolean pUnlinkChilds, Object pClient) {
    synchronized (fWsp) {
      if (pUnlinkChilds)
        xUnlinkChilds();
      fItem = null;
      fInternalStatus = STATUS_INTERNAL_REMOVED;
      // A removed cache still pointed to stays in the workspace, so that the next cache of its uri takes its pointers.
      if (fFirstPointer == null && fWsp.fItemCaches.get(fUri) == this)
        fWsp.fItemCaches.remove(fUri);
    }
  }

  /** Records the item just saved. */
  protected void xUpdate(IItem pItem) throws Exception {
    fInternalStatus = STATUS_INTERNAL_LOADED;
    fItemType = fWsp.hGetItemType(pItem.getUriSs());
    xSetItem(pItem);
    ISrcNode vSub = getSource().getSubSrcNode();
    fMemLastModif = vSub.getLastModif();
    fId = SrcFeatureIds.getSrcId(vSub);
  }

  protected void xEnsureLoaded() throws Exception {
    synchronized (fWsp) {
      if (fInternalStatus == STATUS_INTERNAL_NOTLOADED)
        xLoad();
    }
  }

  /** Loads the cache from the node: the item is filled (not saved) by the save module of its type. */
  protected void xLoad() throws Exception {
    fInternalStatus = STATUS_INTERNAL_LOADED;
    ISrcNode vSub = getSource().getSubSrcNode();
    fItemType = HTreatIdentif.findItemType(fWsp, fUri, null, null);
    fMemLastModif = vSub.getLastModif();
    fId = SrcFeatureIds.getSrcId(vSub);
    IItem vItem = null;
    int vStatus = vSub.getContentStatus();
    if (fItemType != null && vStatus > 0) {
      InputStream vIn = vStatus == ISrcContent.CONTENTSTATUS_EXIST ? vSub.newInputStream(false) : null;
      HStreamHandler vHandler = vIn != null ? new HStreamHandler(vIn) : null;
      try {
        vItem = fItemType.getModuleSave().hFillItem(hCreateItemDefFromCache(), null, vHandler);
      } catch (Exception e) {
        LogMgr.publishException(e, "Loading item '%s' failed.", fUri);
      } finally {
        if (vHandler != null)
          vHandler.hCloseAndPurgeCache();
      }
    }
    xSetItem(vItem);
  }

  protected void xSetItem(IItem pItem) throws Exception {
    xUnlinkChilds();
    fItem = pItem;
    fAttrs = null;
    if (pItem != null && pItem.countAttrs() > 0) {
      List<Object> vAttrs = new ArrayList<Object>();
      for (Iterator<IItemAttr> vIt = pItem.getAttrs(); vIt.hasNext();) {
        IItemAttr vAttr = vIt.next();
        vAttrs.add(vAttr.getAttrType());
        vAttrs.add(vAttr.getName());
        vAttrs.add(vAttr.getAttrType() == "Ref" ? new XRef(this, vAttr.getName(), vAttr.getRefUri()) : vAttr.getRefUri());
      }
      fAttrs = vAttrs.toArray();
    }
    xLinkChilds();
  }

  /** Links each reference to the cache of the item it points to (by uri or src id). */
  public void xLinkChilds() throws Exception {
    if (fAttrs == null)
      return;
    for (int i = 2; i < fAttrs.length; i += 3) {
      if (fAttrs[i] instanceof XRef) {
        XRef vRef = (XRef) fAttrs[i];
        String vUri = SrcFeatureIds.isSrcId(vRef.fRefUri) ? WspSrcUtil.findUriById(fWsp, vRef.fRefUri) : vRef.fRefUri;
        String vItemUri = vUri != null && vUri.startsWith("/") ? WspSrcUtil.getItemUri(vUri) : null;
        if (vItemUri != null) {
          vRef.fPtd = fWsp.xGetOrCreateItemCache(vItemUri, false);
          vRef.fNextPointer = vRef.fPtd.fFirstPointer;
          vRef.fPtd.fFirstPointer = vRef;
        }
      }
    }
  }

  /** Takes the references off the chains of the items they point to. */
  public void xUnlinkChilds() {
    if (fAttrs == null)
      return;
    for (int i = 2; i < fAttrs.length; i += 3) {
      if (fAttrs[i] instanceof XRef && ((XRef) fAttrs[i]).fPtd != null) {
        XRef vRef = (XRef) fAttrs[i];
        XRef vPrev = null;
        for (XRef vCur = vRef.fPtd.fFirstPointer; vCur != null; vPrev = vCur, vCur = vCur.fNextPointer) {
          if (vCur == vRef) {
            if (vPrev == null)
              vRef.fPtd.fFirstPointer = vCur.fNextPointer;
            else
              vPrev.fNextPointer = vCur.fNextPointer;
            break;
          }
        }
        vRef.fPtd = null;
        vRef.fNextPointer = null;
      }
    }
  }

  /** Takes the references that pointed to pOld, a removed cache of the same uri. */
  protected void xTakePointers(XItemCache pOld) {
    fFirstPointer = pOld.fFirstPointer;
    pOld.fFirstPointer = null;
    for (XRef vRef = fFirstPointer; vRef != null; vRef = vRef.fNextPointer)
      vRef.fPtd = this;
  }
}
