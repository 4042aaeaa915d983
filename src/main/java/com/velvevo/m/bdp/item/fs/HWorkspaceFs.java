package com.velvevo.m.bdp.item.fs;

import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.m.bdp.itemcontent.IHContentAccess;
import com.velvevo.m.bdp.itemcontent.IHResourceDef;
import com.velvevo.m.bdp.module.save.HStreamHandler;
import com.velvevo.m.bdp.transaction.IHTransaction;
import com.velvevo.src.ISrcContent;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.fields.IFieldsUpdaterAspect;
import com.velvevo.src.feature.search.ISearchAspect;
import com.velvevo.src.feature.uris.SrcFeatureUris;
import com.velvevo.src.helpers.walkers.SrcIteratorNode;
import com.velvevo.src.search.ISearchExecutableExp;
import com.velvevo.src.search.ISearchFunction;
import com.velvevo.src.search.ISearchRequest;
import com.velvevo.src.search.ISearchResultRow;
import com.velvevo.src.search.func.DataFunc;
import com.velvevo.src.search.helpers.util.ResultRowSrcNode;
import com.velvevo.src.search.impl.SearchContext;
import com.velvevo.src.search.impl.SearchExecutorGeneric;
import com.velvevo.wsp.src.search.SearchExecutorWsp;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.security.IPermission;
import eu.velvevo.commons.security.RolesSet;
import eu.velvevo.core.agt.IAgtProvider;
import eu.velvevo.wsp.item.IItem;
import eu.velvevo.wsp.item.IItemDataKeys;
import eu.velvevo.wsp.item.IItemDef;
import eu.velvevo.wsp.item.IWspSrc.WspNodeType;
import eu.velvevo.wsp.item.impl.Item;
import eu.velvevo.wsp.objecttype.IItemType;
import eu.velvevo.wsp.provider.IWspDefinition;
import eu.velvevo.wspodb.wsp.OdbWspDefinition;
import eu.velvevo.wspodb.wsp.src.OdbWspSrcNodeAbstract;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

/**
 * Workspace over the source tree of its definition: its nodes wrap the source nodes as spaces, items and resources;
 * its items are cached (XItemCache), all loaded at start so that their links are known. It is the lock of its caches.
 */
public class HWorkspaceFs implements IHWorkspace.IWorkspaceInternal, IHWorkspace.IWspExtPoints, IHContentAccess, ISearchAspect, OdbWspDefinition.IOdbWspListener {

  /** Transaction: the items saved in it go to their caches when it is committed. */
  protected static class XTransaction implements IHTransaction {
    protected List<IItem> fItems = new ArrayList<IItem>();
  }

  /** Resource of an item over its source node. */
  protected static class XResourceDef implements IHResourceDef {
    protected ISrcNode fNode;

    protected XResourceDef(ISrcNode pNode) {
      fNode = pNode;
    }

    @Override
    public boolean hIsFolder() throws Exception {
      return fNode.getContentStatus() == ISrcContent.CONTENTSTATUS_EXIST_NOCONTENT;
    }

    @Override
    public long hGetLength() throws Exception {
      return fNode.getContentSize();
    }
  }

  /** If false, the nodes do not check that their item changed in the source (see WspSrcNodeItem.refresh()). */
  public boolean fCheckUpdateItems = true;

  protected IWspDefinition fWspDefinition;

  protected ISrcNode fSrcRoot;

  protected Map<String, IItemType> fItemTypes = new LinkedHashMap<String, IItemType>();

  protected Map<String, XItemCache> fItemCaches = new HashMap<String, XItemCache>();

  protected Map<Class, List<Object>> fHooks = new HashMap<Class, List<Object>>();

  protected ExternalItemsMgr fExternalItemsMgr = new ExternalItemsMgr(this);

  /** @param pItemTypes the item types, identified in this order */
  public HWorkspaceFs(IWspDefinition pWspDefinition, Collection<IItemType> pItemTypes) throws Exception {
    fWspDefinition = pWspDefinition;
    fSrcRoot = pWspDefinition.getSrcRootGen();
    for (IItemType vType : pItemTypes)
      fItemTypes.put(vType.getUriSs(), vType);
    synchronized (this) {
      SrcIteratorNode vIt = new SrcIteratorNode(fSrcRoot);
      for (ISrcNode vNode = vIt.nextNode(); vNode != null;) {
        if (WspSrcUtil.getWspNodeType(vNode.getSrcUri()) == WspNodeType.item) {
          xGetOrCreateItemCache(vNode.getSrcUri(), true);
          vNode = vIt.nextSiblingOrUncle();
        } else
          vNode = vIt.nextNode();
      }
    }
  }

  @Override
  public IWspDefinition getWspDefinition() {
    return fWspDefinition;
  }

  /** @return the root of the source tree. */
  public ISrcNode getSrcRoot() {
    return fSrcRoot;
  }

  public ExternalItemsMgr getExternalItemsMgr() {
    return fExternalItemsMgr;
  }

  /** @return the agents provider; this workspace has none (no agent engine). */
  public IAgtProvider getAgtProvider() {
    return null;
  }

  @Override
  public void registerHook(Class pClass, Object pHook) {
    fHooks.computeIfAbsent(pClass, pKey -> new ArrayList<Object>()).add(pHook);
  }

  @Override
  public List getHooks(Class pClass) {
    return fHooks.get(pClass);
  }

  @Override
  public IWspExtPoints getExtPoints() {
    return this;
  }

  /** Asks the hooks registered for IWspExtPoints about pPerm, then about its parents; the first answer wins. */
  @Override
  public Boolean hasPermission(IPermission pPerm, RolesSet pRoles) {
    List vHooks = getHooks(IWspExtPoints.class);
    for (IPermission vPerm = pPerm; vPerm != null && vHooks != null; vPerm = vPerm.getParent())
      for (Object vHook : vHooks) {
        Boolean vHas = ((IWspExtPoints) vHook).hasPermission(vPerm, pRoles);
        if (vHas != null)
          return vHas;
      }
    return null;
  }

  @Override
  public ISrcNode findNodeByUri(String pUri) throws Exception {
    return WspSrcUtil.findWspNodeByUri(this, pUri);
  }

  @Override
  public IItemType hGetItemType(String pUriSs) {
    return fItemTypes.get(pUriSs);
  }

  @Override
  public Collection<IItemType> hGetItemTypes() {
    return fItemTypes.values();
  }

  @Override
  public IItem createItem(IItemType.IItemTypeInternal pItemType, String pUri) {
    return new Item(this, pItemType, pUri);
  }

  // Item caches (under the lock of the workspace)

  /** @param pLoad true to load the cache now, else it is loaded when first read. */
  public XItemCache xGetOrCreateItemCache(String pUri, boolean pLoad) throws Exception {
    XItemCache vCache = fItemCaches.get(pUri);
    if (vCache == null || vCache.getInternalStatus() == XItemCache.STATUS_INTERNAL_REMOVED) {
      XItemCache vNew = new XItemCache(this, pUri);
      if (vCache != null)
        vNew.xTakePointers(vCache);
      fItemCaches.put(pUri, vCache = vNew);
    }
    if (pLoad)
      vCache.xEnsureLoaded();
    return vCache;
  }

  public XItemCache xGetOrCreateItemCache(ISrcNode pNode) throws Exception {
    return xGetOrCreateItemCache(pNode.getSrcUri(), false);
  }

  public XItemCache xGetItemCacheIfInMem(String pUri) {
    return fItemCaches.get(pUri);
  }

  /** Removes the caches of the items in the folder pUriFolder. */
  public synchronized void xRemoveItemCaches(String pUriFolder, Object pClient) {
    for (XItemCache vCache : new ArrayList<XItemCache>(fItemCaches.values()))
      if (SrcFeatureUris.isAncestorOrSameUri(pUriFolder, vCache.getUri()))
        vCache.hRemove(true, pClient);
  }

  /** A change made below the item layer (restore...): the loaded caches of the items at, over or under the node are reloaded. */
  @Override
  public synchronized void onSrcContentChanged(OdbWspSrcNodeAbstract pNode, boolean pWithContent) {
    String vUri = pNode.getSrcUri();
    for (XItemCache vCache : new ArrayList<XItemCache>(fItemCaches.values()))
      if (vCache.getInternalStatus() == XItemCache.STATUS_INTERNAL_LOADED && (SrcFeatureUris.isAncestorOrSameUri(vUri, vCache.getUri()) || SrcFeatureUris.isAncestorOrSameUri(vCache.getUri(), vUri)))
        try {
          vCache.refresh(false);
        } catch (Exception e) {
          LogMgr.publishException(e, "Refreshing item '%s' failed.", vCache.getUri());
        }
  }

  @Override
  public void onSrcMetaChanged(OdbWspSrcNodeAbstract pNode) {
    onSrcContentChanged(pNode, false);
  }

  // Transactions and save

  @Override
  public IHTransaction hTransactionOpen() {
    return new XTransaction();
  }

  @Override
  public synchronized void hTransactionCommit(IHTransaction pTrans) throws Exception {
    for (IItem vItem : ((XTransaction) pTrans).fItems)
      xGetOrCreateItemCache(vItem.getUri(), false).xUpdate(vItem);
    ((XTransaction) pTrans).fItems.clear();
  }

  @Override
  public void hTransactionRollback(IHTransaction pTrans) {
    ((XTransaction) pTrans).fItems.clear();
  }

  /** The item goes to its source node as the field IItemDataKeys.DATAKEY_ITEMOBJECT (if the node has fields to update). */
  @Override
  public void hSaveItem(IItem pItem, IHTransaction pTrans, int pClientId) throws Exception {
    XItemCache vCache;
    synchronized (this) {
      vCache = xGetOrCreateItemCache(pItem.getUri(), false);
    }
    IFieldsUpdaterAspect vUpdater = vCache.getSource().getSubSrcNode().getAspect(IFieldsUpdaterAspect.TYPE);
    if (vUpdater != null)
      vUpdater.updateField(IItemDataKeys.DATAKEY_ITEMOBJECT, pItem);
    if (pTrans != null)
      ((XTransaction) pTrans).fItems.add(pItem);
    else
      synchronized (this) {
        vCache.xUpdate(pItem);
      }
  }

  // Content access

  @Override
  public IHContentAccess hGetContentAccess() {
    return this;
  }

  /** Resolved from the source node of the item if cached: the one that holds its edit session (see WspSrcNodeItem.writeFrom). */
  protected ISrcNode xGetResNode(IItemDef pItemDef, String pUriRes) throws Exception {
    XItemCache vCache;
    synchronized (this) {
      vCache = xGetItemCacheIfInMem(pItemDef.getUri());
    }
    ISrcNode vNode = vCache != null ? vCache.getSource().getSubSrcNode() : fSrcRoot.findNodeByUri(pItemDef.getUri());
    return pUriRes != null ? vNode.findNodeByUri(pItemDef.getUri() + pUriRes) : vNode;
  }

  /** The paths are kept as they are: the uris of this workspace are those of its source tree. */
  @Override
  public void tryResolvePathsOnUknownStream(IItem pItem, String pUriRes, HStreamHandler pStreamHandler) {
  }

  @Override
  public void hWrite(IItem pItem, String pUriRes, InputStream pIn, IHTransaction pTrans) throws Exception {
    if (pIn == null)
      return;
    try (OutputStream vOut = xGetResNode(pItem, pUriRes).newOutputStream(false)) {
      pIn.transferTo(vOut);
    }
  }

  @Override
  public InputStream hReadStream(IItemDef pItemDef, String pUriRes, Object pOptions, Object pTrans) throws Exception {
    ISrcNode vNode = xGetResNode(pItemDef, pUriRes);
    return vNode.getContentStatus() == ISrcContent.CONTENTSTATUS_EXIST ? vNode.newInputStream(false) : null;
  }

  @Override
  public void hTransformItem2MultiRes(IItemDef pItemDef, IHTransaction pTrans, String pCode) throws Exception {
    ISrcNode vNode = xGetResNode(pItemDef, null);
    int vStatus = vNode.getContentStatus();
    if (vStatus == ISrcContent.CONTENTSTATUS_EXIST_NOCONTENT)
      return;
    byte[] vContent = null;
    if (vStatus == ISrcContent.CONTENTSTATUS_EXIST) {
      try (InputStream vIn = vNode.newInputStream(false)) {
        vContent = vIn.readAllBytes();
      }
      vNode.removeSrc();
    }
    vNode.createAsFolder();
    if (vContent != null)
      try (OutputStream vOut = vNode.findNodeChild(pCode).newOutputStream(false)) {
        vOut.write(vContent);
      }
  }

  @Override
  public IHResourceDef hGetResourceDef(IItemDef pItemDef, String pUriRes, Object pOptions, Object pTrans) throws Exception {
    ISrcNode vNode = xGetResNode(pItemDef, pUriRes);
    return vNode.getContentStatus() > 0 ? new XResourceDef(vNode) : null;
  }

  @Override
  public void hListUriRes(List<String> pList, IItemDef pItemDef, Object pOptions, boolean pWithFolders, Object pTrans) throws Exception {
    xListUriRes(pList, xGetResNode(pItemDef, null), "", pWithFolders);
  }

  protected void xListUriRes(List<String> pList, ISrcNode pFolder, String pUriRes, boolean pWithFolders) throws Exception {
    List<ISrcNode> vChildren = pFolder.listChildrenNodes(null);
    if (vChildren == null)
      return;
    for (ISrcNode vChild : vChildren) {
      String vUriRes = pUriRes + "/" + vChild.getSrcName();
      if (vChild.getContentStatus() != ISrcContent.CONTENTSTATUS_EXIST_NOCONTENT)
        pList.add(vUriRes);
      else {
        if (pWithFolders)
          pList.add(vUriRes);
        xListUriRes(pList, vChild, vUriRes, pWithFolders);
      }
    }
  }

  // Search

  @Override
  public Iterator<ISearchResultRow> executeSearch(ISearchRequest pRequest, ISrcNode pFrom) throws Exception {
    ISearchExecutableExp vExp = new SearchExecutorGeneric(new SearchExecutorWsp(this)).makeExecutableExp(pRequest.getMainExpression(), new SearchExecutorGeneric.MakeContext());
    if (vExp == null || !vExp.isSearchable())
      throw LogMgr.newException("The request can not be searched in this workspace.");
    // The data read by the columns are set on the rows by the expressions that provide them (keys compared by identity).
    for (ISearchFunction vColumn : pRequest.getColumns().values())
      if (vColumn instanceof DataFunc)
        vExp.provideData(((DataFunc) vColumn).getDataKey().intern());
    vExp.compile(ISearchExecutableExp.ExecMode.search);
    SearchContext vContext = new SearchContext(pFrom);
    Stream<ISearchResultRow> vRows = StreamSupport.stream(Spliterators.spliteratorUnknownSize((Iterator) vExp.search(vContext), Spliterator.ORDERED), false);
    if (pRequest.getResultType() == ISearchRequest.ResultType.count) {
      ResultRowSrcNode vCount = new ResultRowSrcNode(pFrom, vContext);
      vCount.setData(ISearchRequest.ResultType.count.name(), vRows.count());
      return List.<ISearchResultRow>of(vCount).iterator();
    }
    vRows = vRows.skip(pRequest.getStartOffset());
    return (pRequest.getMaxResults() < 0 ? vRows : vRows.limit(pRequest.getMaxResults())).iterator();
  }
}
