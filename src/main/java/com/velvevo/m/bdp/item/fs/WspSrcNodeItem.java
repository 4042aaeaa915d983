/*
 * Wraps a stored folder or resource node as a workspace item and adds item behaviour on top of it,
 * using the item cache data shared with the workspace. Aspect requests go through
 * getAspectForThis, which answers with this node, with workspace objects, or with the sub-node's
 * own aspect. Writes, copies and moves go through the workspace: saves run in a transaction
 * through the item type's save module, and copies go through the rename module with a renaming
 * plan. After a move, the items that point to the moved item are updated. Access to the item cache
 * is done while holding the workspace object's monitor, and the task methods pass straight through
 * to the wrapped content.
 */
package com.velvevo.m.bdp.item.fs;

import com.velvevo.m.bdp.context.ContextWsp;
import com.velvevo.m.bdp.facet.IFacet;
import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.m.bdp.module.IHModule;
import com.velvevo.m.bdp.module.ISgnModule;
import com.velvevo.m.bdp.module.identif.HTreatIdentif;
import com.velvevo.m.bdp.module.rename.HRenamingPlanItem;
import com.velvevo.m.bdp.module.rename.HRenamingPlanSpace;
import com.velvevo.m.bdp.module.rename.IHModuleRename;
import com.velvevo.m.bdp.module.rename.IHRenamingPlan;
import com.velvevo.m.bdp.module.save.HStreamHandler;
import com.velvevo.m.bdp.module.xul.HModuleXul;
import com.velvevo.m.bdp.transaction.IHTransaction;
import com.velvevo.s.co.transform.HTransformParams;
import com.velvevo.s.co.transform.TransformContentException;
import com.velvevo.src.ISrcContent;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.ISrcServer;
import com.velvevo.src.act.IAct;
import com.velvevo.src.act.IActInvolvedUser;
import com.velvevo.src.act.IActTouchedContent;
import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.feature.cachedobjects.ICachedObjectAspect;
import com.velvevo.src.feature.cachedobjects.SrcFeatureCachedObjects;
import com.velvevo.src.feature.copymove.ICopyMoveAspect;
import com.velvevo.src.feature.copymove.SrcFeatureCopyMove;
import com.velvevo.src.feature.drv.IDrvAspect;
import com.velvevo.src.feature.fields.IFieldsCollector;
import com.velvevo.src.feature.fields.IFieldsProviderAspect;
import com.velvevo.src.feature.fields.IFieldsUpdaterAspect;
import com.velvevo.src.feature.history.IHistoryNodeAspect;
import com.velvevo.src.feature.history.IRestoreNodeAspect;
import com.velvevo.src.feature.history.SrcFeatureHistory;
import com.velvevo.src.feature.ids.IFindContentByIdAspect;
import com.velvevo.src.feature.ids.IFindNodeByIdAspect;
import com.velvevo.src.feature.ids.IFindUriByIdAspect;
import com.velvevo.src.feature.ids.SrcFeatureIds;
import com.velvevo.src.feature.refresh.IRefreshAspect;
import com.velvevo.src.feature.rights.IAccessRightsAspect;
import com.velvevo.src.feature.rights.SrcFeatureRights;
import com.velvevo.src.feature.roles.IUserRolesHook;
import com.velvevo.src.feature.roles.SrcFeatureRoles;
import com.velvevo.src.feature.search.ISearchAspect;
import com.velvevo.src.feature.search.SrcFeatureSearch;
import com.velvevo.src.feature.streams.IWriteFromInputAspect;
import com.velvevo.src.feature.streams.SrcFeatureStreams;
import com.velvevo.src.feature.tasks.ISrcTask;
import com.velvevo.src.feature.tasks.ISrcTaskHandler;
import com.velvevo.src.feature.transform.ITransformAsNodeAspect;
import com.velvevo.src.feature.transform.ITransformAspect;
import com.velvevo.src.feature.uris.SrcFeatureUris;
import com.velvevo.src.feature.versions.IVersionableNodeAspect;
import com.velvevo.src.feature.versions.SrcFeatureVersions;
import com.velvevo.src.helpers.base.SrcContentWrapper;
import com.velvevo.src.search.ISearchRequestEditable;
import com.velvevo.src.search.ISearchResultRow;
import com.velvevo.src.search.exp.LinkParents;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.security.IUserRoles;
import eu.velvevo.commons.security.RolesSet;
import eu.velvevo.commons.stream.bytes.IByteStream;
import eu.velvevo.commons.stream.bytes.InputStreamByteStream;
import eu.velvevo.commons.user.IUser;
import eu.velvevo.commons.user.ThreadUser;
import eu.velvevo.commons.util.collections.IteratorWrapperBase;
import eu.velvevo.commons.util.lang.TunneledException;
import eu.velvevo.core.agt.IAgtBag;
import eu.velvevo.core.agt.IAgtProvider;
import eu.velvevo.core.agt.IBehaviorSheet;
import eu.velvevo.wsp.item.IItem;
import eu.velvevo.wsp.item.IItemDataKeys;
import eu.velvevo.wsp.item.IItemDef;
import eu.velvevo.wsp.item.IWspSrc;
import eu.velvevo.wsp.item.impl.ItemDef;
import eu.velvevo.wsp.objecttype.IItemType;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Noeud source d'un item du workspace.
 */
public class WspSrcNodeItem extends SrcContentWrapper implements ISrcNode, IWspSrc, IRefreshAspect, ICachedObjectAspect, IWriteFromInputAspect, ICopyMoveAspect,
  IAccessRightsAspect, IFieldsProviderAspect, IFindUriByIdAspect, IFindContentByIdAspect, IFindNodeByIdAspect, ITransformAspect, ITransformAsNodeAspect,
  IHistoryNodeAspect, IVersionableNodeAspect, IUserRoles, ISrcTask, ISrcTaskHandler {

  /**
   * Les données cachés de l'item
   */
  protected XItemCacheData      fItemCacheData;

  /**
   * Création d'un item.
   * 
   * @param pSubSource le srcnode d'origine (un dossier ou une ressource)
   * @param pItemCache Les données de cache de l'item
   */
  public WspSrcNodeItem(ISrcContent pSubSource, XItemCacheData pItemCache) {
    // The superclass keeps the wrapped content in fSubSrcContent, which getSubSrcNode and
    // getSubTask cast to the node and task interfaces.
    super(pSubSource);
    // Not final: refresh replaces it with the data of a fresh cache entry when the item has been
    // removed from the workspace.
    fItemCacheData = pItemCache;
  }

  @Override
  protected Object getAspectForThis(ISrcAspectDef pDefinition) throws Exception {
    // Definitions are compared by identity and the first match wins, so the order of these tests
    // decides which object serves a definition that could match more than one.
    if (pDefinition == ISrcNode.TYPE)
      return this;
    // Many aspects resolve to this node itself, so one instance serves as the node, the writer,
    // the rights and roles provider and the task holder.
    if (pDefinition == ISrcServer.TYPE) // Seulement le srcNode est un IServer
      return this;
    if (pDefinition == IWriteFromInputAspect.TYPE)
      return this;
    if (pDefinition == SrcFeatureRoles.USERROLES_ASPECT)
      return this;
    if (pDefinition == IAccessRightsAspect.TYPE)
      return this;
    // Les aspects spécifiques à un item
    if (pDefinition == IWspSrc.ITEMDEF_ASPECT_TYPE)
      return this.createItemDef();
    // The item definition and the item are built anew on every request, under the workspace lock,
    // from the current item cache.
    if (pDefinition == IWspSrc.ITEM_ASPECT_TYPE)
      return createItem();
    // Search requests made on an item are served by the whole workspace rather than by the
    // sub-node.
    if (pDefinition == ISearchAspect.TYPE)
      return fItemCacheData.getItemCache().getWsp();
    if (pDefinition == IWspSrc.WORKSPACE_ASPECT_TYPE)
      return fItemCacheData.getItemCache().getWsp();
    if (pDefinition == IWspSrc.ITEMTYPE_ASPECT_TYPE)
      return getItemType();
    // Du coup, en interne, on récupère identifiant l'objet WspSrcNodeItem par le type IWspSrc.WSPSRC_ASPECT_TYPE
    if (pDefinition == IWspSrc.WSPSRC_ASPECT_TYPE)
      return this;
    // Aspect de copier coller
    if (pDefinition == ICopyMoveAspect.TYPE)
      return this;
    // Les cachedObject
    if ((pDefinition.getAspectClass() == ICachedObjectAspect.class) && isCachedObject(pDefinition))
      return this;
    // Pour la recherche
    if (pDefinition == IFieldsProviderAspect.TYPE)
      return this;
    // Lookups by id all resolve against the workspace through WspSrcUtil, whatever the position of
    // this item.
    if (pDefinition == IFindUriByIdAspect.TYPE)
      return this;
    if (pDefinition == IFindContentByIdAspect.TYPE)
      return this;
    if (pDefinition == IFindNodeByIdAspect.TYPE)
      return this;
    // Pour les transformations
    if (pDefinition == ITransformAspect.TYPE)
      return this;
    if (pDefinition == ITransformAsNodeAspect.TYPE)
      return this;
    // Pour les historiques (si le sous-noeud en a un)
    if (pDefinition == IHistoryNodeAspect.TYPE) {
      // Offered only when the sub-node has history. Otherwise the test falls through and the
      // definition reaches the superclass at the end.
      if (getSubSrcNode().getAspect(IHistoryNodeAspect.TYPE) != null)
        return this;
    }
    // Pour les versions (si le sous-noeud en a un)
    if (pDefinition == IVersionableNodeAspect.TYPE) {
      if (getSubSrcNode().getAspect(IVersionableNodeAspect.TYPE) != null)
        return this;
    }
    // Pour le provider agt
    if (pDefinition == IAgtProvider.AGTPROVIDER_ASPECT_TYPE)
      return fItemCacheData.getItemCache().getWsp().getAgtProvider();
    // This can aso be a task holder (intercept the one of the sub object)
    if (pDefinition == ISrcTask.TYPE)
      return this;
    // Task aspects are taken over here so that scanTasks can map the tasks of the sub-content back
    // to workspace nodes.
    if (pDefinition == ISrcTaskHandler.TYPE)
      return this;

    // On renvoie sur l'implémentation du sous-noeud
    if (pDefinition == IRestoreNodeAspect.TYPE)
      return getSubSrcNode().getAspect(IRestoreNodeAspect.TYPE);
    // On renvoie sur l'implémentation du sous-noeud
    if (pDefinition == IDrvAspect.TYPE)
      return getSubSrcNode().getAspect(IDrvAspect.TYPE);

    // Any other definition goes to the wrapper base, which may borrow it from the sub-source
    // subject to isAspectFromSubSourceAllowed.
    return super.getAspectForThis(pDefinition);
  }

  /**
   * Writing aspects are refused from the sub-node, so every write has to pass through this
   * wrapper's own writeFrom and copy/move paths.
   */
  @Override
  protected boolean isAspectFromSubSourceAllowed(ISrcAspectDef pDefinition) throws Exception {
    // Les aspects d'écriture ne sont pas repris du sous-noeud
    if (pDefinition.canWriteContent())
      return false;
    return super.isAspectFromSubSourceAllowed(pDefinition);
  }

  @Override
  public <T> T getAdapted(Class<T> pInterface) {
    // No adaptation is offered: the result is null for every interface.
    return null;
  }

  /**
   * @throws Exception i
   * @return l'itemDef de l'item
   */
  protected ItemDef createItemDef() throws Exception {
    // The workspace object is the monitor guarding item cache state throughout this class.
    synchronized (fItemCacheData.getItemCache().getWsp()) {
      return fItemCacheData.getItemCache().hCreateItemDefFromCache();
    }
  }

  /**
   * @throws Exception i
   * @return l'item du fichier
   */
  protected IItem createItem() throws Exception {
    synchronized (fItemCacheData.getItemCache().getWsp()) {
      return fItemCacheData.getItemCache().hCreateItemFromCache();
    }
  }

  @Override
  public String toString() {
    // For example, an item at /a/b.xml prints as <wspSrcNodeItem uri='/a/b.xml'/>.
    return "<wspSrcNodeItem uri='" + getSrcUri() + "'/>";
  }

  @Override
  public WspNodeType getWspNodeType() {
    // writeFrom tests this value to choose where the fields updater comes from, so subclasses
    // reporting another type use the item's own sub-node.
    return WspNodeType.item;
  }

  @Override
  public ISrcNode getSubSrcNode() {
    // The wrapped content must be a node; the cast fails otherwise.
    return (ISrcNode) fSubSrcContent;
  }

  @Override
  public IHWorkspace.IWorkspaceInternal getWorkspace() {
    return fItemCacheData.fItemCache.getWsp();
  }

  /**
   * Créer un noeud d'une ressource à partir de celui d'un sous-item
   * 
   * @param pSubSource le noeud source du sous ressource
   * @return le noeud
   */
  protected ISrcNode xCreateSrcNodeRes(ISrcNode pSubSource) {
    // Children are wrapped as resource nodes that share this item's cache data. Subclasses can
    // override the wrapping.
    return new WspSrcNodeRes(pSubSource, fItemCacheData);
  }

  /**
   * @return les données caches de l'item
   */
  public XItemCacheData xGetItemCacheData() {
    return fItemCacheData;
  }

  @Override
  public ISrcNode findNodeChild(String pChildName) throws Exception {
    // A child found below the item is returned as a resource wrapper around the sub-node's child.
    return xCreateSrcNodeRes(getSubSrcNode().findNodeChild(pChildName));
  }

  @Override
  public ISrcContent findContentByUri(String pUri) throws Exception {
    // Contents and nodes are resolved the same way, so a uri always yields a wrapped node.
    return findNodeByUri(pUri);
  }

  /**
   * Uris inside the item are resolved here, and any other uri is looked up from the workspace.
   */
  @Override
  public ISrcNode findNodeByUri(String pUri) throws Exception {
    // Si dans le périmètre de l'item
    if (SrcFeatureUris.isAncestorOrSameUri(getSrcUri(), pUri)) {
      // Once the ancestor-or-same test has passed, equal length means the same uri. For example,
      // with item /a/b, the uri /a/b returns this node, while /a/b/c returns a resource wrapper
      // from the sub-node.
      if (getSrcUri().length() == pUri.length())
        return this;
      return xCreateSrcNodeRes(getSubSrcNode().findNodeByUri(pUri));
    }
    // Si en dehors du périmètre.
    return WspSrcUtil.findWspNodeByUri(fItemCacheData.getItemCache().getWsp(), pUri);
  }

  @Override
  public String findUriById(String pSrcId) throws Exception {
    // Id lookups never consult the sub-node; they search the whole workspace.
    return WspSrcUtil.findUriById(fItemCacheData.getItemCache().getWsp(), pSrcId);
  }

  @Override
  public ISrcContent findContentById(String pSrcId) throws Exception {
    return WspSrcUtil.findWspNodeById(fItemCacheData.getItemCache().getWsp(), pSrcId);
  }

  @Override
  public ISrcNode findNodeById(String pSrcId) throws Exception {
    return WspSrcUtil.findWspNodeById(fItemCacheData.getItemCache().getWsp(), pSrcId);
  }

  @Override
  public String getSrcName() {
    // The name and the uri both come from the sub-node, so the wrapper is addressed exactly like
    // the stored content.
    return getSubSrcNode().getContentName();
  }

  @Override
  public String getSrcUri() {
    return getSubSrcNode().getSrcUri();
  }

  @Override
  public long getLastModif() throws Exception {
    // The date is the in-memory value kept by the item cache, not one read from the sub-node. The
    // tree date below returns the same value.
    return fItemCacheData.fItemCache.fMemLastModif;
  }

  @Override
  public long getTreeLastModif() throws Exception {
    return fItemCacheData.fItemCache.fMemLastModif;
  }

  @Override
  public List<String> listChildrenNames(List<String> pListToAppend, int pStatusChilds) throws Exception {
    // The sub-node is asked for a fresh list so that hidden names are filtered out before anything
    // is added to the caller's list. A null from the sub-node is returned as null and leaves
    // pListToAppend untouched.
    List<String> vChList = getSubSrcNode().listChildrenNames(null, pStatusChilds);
    if (vChList == null)
      return null;
    if (pListToAppend == null)
      pListToAppend = new ArrayList<String>(vChList.size());
    for (int i = 0; i < vChList.size(); i++) {
      String vChName = vChList.get(i);
      // For example, ["a.xml", ".svn"] yields ["a.xml"].
      if (xValidChildName(vChName)) {
        pListToAppend.add(vChName);
      }
    }
    return pListToAppend;
  }

  @Override
  public List<ISrcNode> listChildrenNodes(List<ISrcNode> pListToAppend) throws Exception {
    List<ISrcNode> vChList = getSubSrcNode().listChildrenNodes(null);
    if (vChList == null)
      return null;
    if (pListToAppend == null)
      pListToAppend = new ArrayList<ISrcNode>(vChList.size());
    for (int i = 0; i < vChList.size(); i++) {
      ISrcNode vCh = vChList.get(i);
      if (xValidChildName(vCh.getContentName())) {
        // Each child that is kept is wrapped as a resource of this item.
        pListToAppend.add(xCreateSrcNodeRes(vCh));
      }
    }
    return pListToAppend;
  }

  @Override
  public InputStream newInputStream(boolean pEnsureBuffered) throws Exception {
    // A null stream for a node that exists without content, such as a folder item, is replaced by
    // the output of the item type's "folderRenderer" module when that module is a facet.
    InputStream vIn = super.newInputStream(pEnsureBuffered);
    if (vIn == null) {
      if (getContentStatus() == ISrcContent.CONTENTSTATUS_EXIST_NOCONTENT) {
        IHModule vModule = null;
        // Only the item type lookup is done under the lock; the facet is rendered after the lock
        // is released.
        synchronized (fItemCacheData.getItemCache().getWsp()) {
          IItemType vItemType = fItemCacheData.getItemCache().getItemType();
          if (vItemType != null)
            vModule = vItemType.getModule("folderRenderer");
        }
        if (vModule != null && vModule instanceof IFacet) {
          ISrcNode vRenderer = ((IFacet) vModule).getFacet(this, null, null);
          // The renderer stream is always asked for buffered, whatever pEnsureBuffered says.
          vIn = vRenderer.newInputStream(true);
        }
      }
    }
    return vIn;
  }

  /**
   * Rights are the ones the sub-node allows, read through the rights feature helper.
   */
  @Override
  public int getRights() throws Exception {
    // on retourne les droits autorisés par le sous-noeud
    return SrcFeatureRights.getAllowedRights(getSubSrcNode());
  }

  @Override
  public boolean refresh() throws Exception {
    // When the workspace does not check for item updates, nothing is refreshed and the result is
    // still true.
    HWorkspaceFs vWsp = fItemCacheData.fItemCache.getWsp();
    // Si indiqué qu'il n'y a pas de mise à jour à vérifier dans le workspace.
    if (!vWsp.fCheckUpdateItems)
      return true;
    synchronized (vWsp) {
      XItemCache vItemCache = fItemCacheData.getItemCache();
      // A removed cache entry is swapped for the current entry at the same uri, and the
      // sub-content is taken from that entry's item node, so this wrapper follows the storage that
      // now holds the uri. A live entry is refreshed in place instead.
      if (vItemCache.getInternalStatus() == XItemCache.STATUS_INTERNAL_REMOVED) {
        // L'item a été supprimé : on récupère le cache courant pour cette uri.
        fItemCacheData = vItemCache.getWsp().xGetOrCreateItemCache(vItemCache.getUri(), true).getDatas();
        fSubSrcContent = fItemCacheData.getWspSrcNodeItem().fSubSrcContent;
      }
      else {
        vItemCache.refresh(true);
      }
    }
    // The result is true on every path.
    return true;
  }

  /**
   * Dit si un aspect est un cachedObject
   * 
   * @param pCacheDef les aspect def
   * @return si c'est un cachedObject
   */
  protected boolean isCachedObject(ISrcAspectDef<ICachedObjectAspect> pCacheDef) {
    // Exactly three cached-object definitions are supported: DOM, behavior sheet and agent bag.
    // getAspectForThis relies on this test to expose ICachedObjectAspect.
    if (pCacheDef == SrcFeatureCachedObjects.DOM_ASPECT_TYPE)
      return true;
    if (pCacheDef == IBehaviorSheet.BS_ASPECT_TYPE)
      return true;
    if (pCacheDef == IAgtBag.AGTBAG_ASPECT_TYPE)
      return true;
    return false;
  }

  @Override
  public Object getCachedObject(ISrcAspectDef<ICachedObjectAspect> pCacheDef, boolean pCheckUpdates) throws Exception {
    // The refresh runs first because it may replace fItemCacheData, and the objects below are read
    // from the cache data currently held.
    if (pCheckUpdates) {
      refresh();
    }

    // Each cached object is computed by the item cache data for this node.
    if (pCacheDef == SrcFeatureCachedObjects.DOM_ASPECT_TYPE) {
      return fItemCacheData.getDom(this);
    }
    if (pCacheDef == IBehaviorSheet.BS_ASPECT_TYPE) {
      return fItemCacheData.getBs(this);
    }
    if (pCacheDef == IAgtBag.AGTBAG_ASPECT_TYPE) {
      return fItemCacheData.getAgtBag(this);
    }
    // Any other definition is rejected with an exception.
    throw new Exception("CacheDef unknown.");
  }

  @Override
  public boolean removeSrc() throws Exception {
    // The sub-node is removed first. Then, under the lock, a success drops the cache entry for the
    // thread's client, and a failure refreshes the cache so that it reflects whatever is left.
    boolean vResult = getSubSrcNode().removeSrc();
    synchronized (fItemCacheData.fItemCache.getWsp()) {
      if (vResult)
        fItemCacheData.getItemCache().hRemove(true, ContextWsp.getThreadClient());
      else
        fItemCacheData.getItemCache().refresh(false); // permet de vérifier l'état de ce qui n'a pu être effacé
    }
    if (vResult) { // si effacement des données de base réussi, on supprime aussi l'espace associé s'il existe
      // The associated space uri is derived from the item uri. The space is removed only when it
      // exists as a node without content.
      ISrcNode vIISpaceTarget = findNodeByUri(WspSrcUtil.getIISpaceUri(getSrcUri()));
      if (vIISpaceTarget.getContentStatus() == ISrcContent.CONTENTSTATUS_EXIST_NOCONTENT)
        vIISpaceTarget.removeSrc();
    }

    // The result reports only whether the sub-node was removed.
    return vResult;
  }

  /**
   * Bytes written to the returned stream end up in writeFrom, so stream writes take the same
   * transactional save path.
   */
  @Override
  public OutputStream newOutputStream(boolean pEnsureBuffered) throws Exception {
    // Redirige l'écriture vers writeFrom
    return new SrcFeatureStreams.RedirectOutpuStreamToWriteFrom(this);
  }

  @Override
  public void writeFrom(InputStream pIn) throws Exception {
    // A transaction is opened, the fields update is started, the item type is identified from the
    // stream, the item is saved and the transaction is committed. Any exception cancels the fields
    // update, rolls the transaction back and is rethrown.
    HWorkspaceFs vWsp = fItemCacheData.getItemCache().getWsp();
    IHTransaction vTrans = vWsp.hTransactionOpen();
    try {
      // Pour la gestion de la synchro d'un item
      final IFieldsUpdaterAspect vFieldsUpdater = getWspNodeType() == WspNodeType.item ? getSubSrcNode().getAspect(
          IFieldsUpdaterAspect.TYPE) : fItemCacheData.getWspSrcNodeItem().getSubSrcNode()
          .getAspect(IFieldsUpdaterAspect.TYPE);
      // The updater comes from this node's sub-node for an item; for other node types it comes
      // from the owning item's sub-node in the cache data.
      if (vFieldsUpdater != null)
        vFieldsUpdater.startUpdateFields();
      // The handler wraps the input so that both type identification and the save module can read
      // it.
      HStreamHandler vStreamHandler = new HStreamHandler(pIn);
      try {
        IItemDef vItemDef;
        synchronized (vWsp) {
          // The definition is built under the lock from the current cache before identification
          // starts.
          vItemDef = fItemCacheData.getItemCache().hCreateItemDefFromCache();
        }
        // Trouver le type d'objet
        IItemType vItemType = HTreatIdentif.findItemType(vWsp, getSrcUri(), null, vStreamHandler);
        // Without a matching item type nothing is saved, and NoItemTypeFoundException is raised
        // with the uri.
        if (vItemType == null)
          throw new NoItemTypeFoundException(getSrcUri());
        int vClientId = ContextWsp.getThreadClientInt();
        // xGetUriRes is null for an item; subclasses that represent resources supply the resource
        // uri here.
        vItemType.getModuleSave().hSaveItem(vItemDef, xGetUriRes(), vStreamHandler, vClientId, vTrans);
        // The commit happens before the fields update ends.
        vWsp.hTransactionCommit(vTrans);
      }
      catch (Exception e) {
        if (vFieldsUpdater != null)
          vFieldsUpdater.cancelUpdateFields();
        throw e;
      }
      finally {
        // The handler is closed and its cache purged whether the save succeeded or failed.
        vStreamHandler.hCloseAndPurgeCache();
      }
      if (vFieldsUpdater != null)
        vFieldsUpdater.endUpdateFields();
    }
    catch (Exception e) {
      try {
        // A failing rollback is only logged, so the caller receives the original exception.
        vWsp.hTransactionRollback(vTrans);
      }
      catch (Exception ee) {
        LogMgr.publishException(ee, "Rollback wsp transcation failed: ");
      }
      throw e;
    }
  }

  @Override
  public boolean createAsFile() throws Exception {
    // The item cache is reloaded for the thread's client only when the sub-node was actually
    // created.
    if (getSubSrcNode().createAsFile()) {
      fItemCacheData.getItemCache().reloadAfterUpdate(ContextWsp.getThreadClient());
      return true;
    }
    return false;
  }

  @Override
  public boolean createAsFolder() throws Exception {
    // The item type is identified without a stream before anything is created. If no type matches,
    // the exception is raised and no folder is created.
    HWorkspaceFs vWsp = fItemCacheData.getItemCache().getWsp();
    // Trouver le type d'objet
    IItemType vItemType = HTreatIdentif.findItemType(vWsp, getSrcUri(), null, null);
    if (vItemType == null)
      throw new NoItemTypeFoundException(getSrcUri());
    if (getSubSrcNode().createAsFolder()) {
      fItemCacheData.getItemCache().reloadAfterUpdate(ContextWsp.getThreadClient());
      return true;
    }
    return false;
  }

  @Override
  public void copyFrom(ISrcNode pFrom, SrcFeatureCopyMove.IIfTargetExistBehavior pIfTargetExist, Object... pOptions) throws Exception {
    // Espaces associés à la source et à la cible
    ISrcNode vIISpaceFrom = pFrom.findNodeByUri(WspSrcUtil.getIISpaceUri(pFrom.getSrcUri()));
    // The associated spaces of the source and the target are resolved before the copy. They feed
    // the space renaming plan and the space copy at the end.
    ISrcNode vIISpaceTarget = findNodeByUri(WspSrcUtil.getIISpaceUri(getSrcUri()));

    // On calcul le plan de renommage uniquement si pas déjà calculé
    IHRenamingPlan vPreviousRenamingPlan = WspSrcUtil.getCurrentRenamingPlan();
    // A renaming plan already set for the thread, as in a copy nested inside a space copy, is
    // reused. Otherwise a new item plan is built from the source uri and id, the target uri and
    // id, and a plan for the associated spaces.
    IHRenamingPlan vRenamingPlan = vPreviousRenamingPlan;
    if (vRenamingPlan == null) {
      IHRenamingPlan vIISpaceRenaming = new HRenamingPlanSpace(vIISpaceFrom, vIISpaceTarget);
      // getOrCreateSrcId means the target sub-node has an id after this call even if it had none
      // before.
      vRenamingPlan = new HRenamingPlanItem(pFrom.getSrcUri(), SrcFeatureIds.getSrcId(pFrom), getSrcUri(), SrcFeatureIds.getOrCreateSrcId(getSubSrcNode()),
          vIISpaceRenaming);
    }

    // On regarde s'il y a une définition d'item
    IItemDef vItemDefFrom = pFrom.getAspect(IWspSrc.ITEMDEF_ASPECT_TYPE);
    // Content without an item definition is copied by the default copy, which applies the
    // if-exists policy itself.
    if (vItemDefFrom == null) {
      // Le copyMove par défaut va prendre en charge l'écrasement selon la politique définie en param
      SrcFeatureCopyMove.defaultCopy(pFrom, this, pIfTargetExist, pOptions);
    }
    else {
      // The source item type is looked up in the source's own workspace, and its rename module, if
      // any, performs the copy.
      IItemType vItemTypeFrom = vItemDefFrom.getWorkspace().hGetItemType(vItemDefFrom.getUriSs());
      IHModuleRename vRenameModuleFrom = vItemTypeFrom != null ? vItemTypeFrom.getModuleRename() : null;
      if (vRenameModuleFrom != null) {
        int vTargetStatus = getContentStatus();
        // A positive status means the target exists. skip stops the copy, and changeTarget
        // restarts it on the target chosen by the behaviour. Any other outcome goes on and
        // overwrites the target through the rename module.
        if (vTargetStatus > 0) {
          // On a besoin de vérifier si on doit écraser ou pas.
          switch (pIfTargetExist.onTargetExist(pFrom, this, vTargetStatus)) {
            case skip:
              return;
            case changeTarget:
              // On relance une copie sur ce nouveau noeud cible
              SrcFeatureCopyMove.copy(pFrom, pIfTargetExist.getNewTarget(pFrom, this, vTargetStatus), pIfTargetExist, pOptions);
              return;
          }
        }
        // Copie par le module de rename
        IUser vUser = ThreadUser.getUser();
        int vClientId = ContextWsp.getThreadClientInt();
        // The target definition is obtained through this node's own aspect, so it is built fresh
        // from this item's cache.
        IItemDef vItemDefTo = getAspect(IWspSrc.ITEMDEF_ASPECT_TYPE);
        final IFieldsUpdaterAspect vFieldsUpdater = getSubSrcNode().getAspect(IFieldsUpdaterAspect.TYPE);
        if (vFieldsUpdater != null)
          vFieldsUpdater.startUpdateFields();
        try {
          // The rename module writes the copy while applying the renaming plan. The fields update
          // brackets the call and is cancelled if it throws.
          vRenameModuleFrom.hRenameItem(vRenamingPlan, vItemDefFrom, vItemDefTo, vUser, vClientId, null);
        }
        catch (Exception e) {
          if (vFieldsUpdater != null)
            vFieldsUpdater.cancelUpdateFields();
          throw e;
        }
        if (vFieldsUpdater != null)
          vFieldsUpdater.endUpdateFields();
      }
      else {
        // Pas de module de rename pour cet item, on fait donc une copie classique.
        SrcFeatureCopyMove.defaultCopy(pFrom, this, pIfTargetExist, pOptions);
      }
    }
    // S'il y a un espace associé, copie de l'espace
    if (vIISpaceFrom.getContentStatus() == ISrcContent.CONTENTSTATUS_EXIST_NOCONTENT) {
      // The plan is installed as the thread's current plan only when this call created it, so
      // nested copies inside the space reuse it. The plan is cleared again in the finally block.
      try {
        if (vPreviousRenamingPlan == null)
          WspSrcUtil.setCurrentRenamingPlan(vRenamingPlan);
        ((WspSrcNodeSpace) vIISpaceTarget).copySpaceFrom(vIISpaceFrom, pIfTargetExist, pOptions);
      }
      finally {
        if (vPreviousRenamingPlan == null)
          WspSrcUtil.setCurrentRenamingPlan(null);
      }
    }
  }

  @Override
  public void moveFrom(ISrcNode pFrom, SrcFeatureCopyMove.IIfTargetExistBehavior pIfTargetExist, Object... pOptions) throws Exception {
    // On regarde si le sous support a un moveFrom
    String vIdFrom = SrcFeatureIds.getSrcId(pFrom);
    // The sub-support's own move is used only when the source has an id and the sub-node offers
    // copy/move. Otherwise the move is done as a copy followed by a removal.
    ICopyMoveAspect vSubCopyMove = vIdFrom != null ? getSubSrcNode().getAspect(ICopyMoveAspect.TYPE) : null;
    if (vSubCopyMove != null) {
      // Pour la gestion de la synchro d'un item
      final IFieldsUpdaterAspect vFromFieldsUpdater = pFrom.getAspect(IFieldsUpdaterAspect.TYPE);
      // Both updaters are started, source first and then target. A failure cancels the inner
      // updater before the outer one, and a success ends them in the same inner-then-outer order.
      final IFieldsUpdaterAspect vTargetFieldsUpdater = getAspect(IFieldsUpdaterAspect.TYPE);
      if (vFromFieldsUpdater != null)
        vFromFieldsUpdater.startUpdateFields();
      try {
        if (vTargetFieldsUpdater != null)
          vTargetFieldsUpdater.startUpdateFields();
        try {
          try {
            vSubCopyMove.moveFrom(pFrom, pIfTargetExist, pOptions);
          }
          finally {
            // This runs whether or not the move threw, so the caches are reconciled even after a
            // partial move.
            String vIdTarget = SrcFeatureIds.getSrcId(getSubSrcNode());
            // Si l'id est conservé par le déplacement, on met à jour le cache et on rafraîchit les pointeurs
            if (vIdTarget != null && vIdFrom.equals(vIdTarget)) {
              HWorkspaceFs vWsp = fItemCacheData.getItemCache().getWsp();
              synchronized (vWsp) {
                XItemCache vItemCache = fItemCacheData.getItemCache();
                // mise à jour de l'identifiant du cache
                vItemCache.setId(vIdTarget);
              }
              // Validation removes the cache entry of whichever end no longer exists, which is
              // normally the source.
              xValidateItem(this);
              xValidateItem(pFrom);
              xRefreshPointers(pFrom.getSrcUri());
            }
            else {
              xValidateItem(this);
              // On invalide l'item source (mais juste après le déplacement pour ne pas suprrimer les données cachées si le déplacement échoue
              xValidateItem(pFrom);
              xRenamePointers(pFrom.getSrcUri(), vIdFrom);
            }
          }
        }
        catch (Exception e) {
          if (vTargetFieldsUpdater != null)
            vTargetFieldsUpdater.cancelUpdateFields();
          throw e;
        }
        if (vTargetFieldsUpdater != null)
          vTargetFieldsUpdater.endUpdateFields();
      }
      catch (Exception e) {
        if (vFromFieldsUpdater != null)
          vFromFieldsUpdater.cancelUpdateFields();
        throw e;
      }
      if (vFromFieldsUpdater != null)
        vFromFieldsUpdater.endUpdateFields();
    }
    else {
      IItemDef vItemDefFrom = pFrom.getAspect(IWspSrc.ITEMDEF_ASPECT_TYPE);
      // Content with no item definition, or an item from another workspace, uses the default move.
      if ((vItemDefFrom == null) || (vItemDefFrom.getWorkspace() != getWorkspace())) {
        SrcFeatureCopyMove.defaultMove(pFrom, this, pIfTargetExist, pOptions);
        return;
      }
      // Copie item avec recalcul des pointeurs suivie d'une suppression de la source.
      copyFrom(pFrom, pIfTargetExist, pOptions);
      xRenamePointers(pFrom.getSrcUri(), vIdFrom);
      pFrom.removeSrc();
    }
  }

  /**
   * Pour valider le cache du contenu d'un item (s'il n'y a plus d'item, suppression du cache associé)
   * 
   * @param pSrc le noeud de l'item à valider
   * @return l'item créé util le système de cache.
   */
  protected IItem xValidateItem(ISrcNode pSrc) {
    // Any failure is logged and null is returned, so callers in the move path are not interrupted.
    try {
      // A status at or below CONTENTSTATUS_NULL means the item is gone. Its in-memory cache entry,
      // if any, is removed, but only in a file-system workspace.
      if (pSrc.getContentStatus() <= ISrcContent.CONTENTSTATUS_NULL) {
        IHWorkspace vWspFrom = pSrc.getAspect(IWspSrc.WORKSPACE_ASPECT_TYPE);

        if ((vWspFrom != null) && (vWspFrom instanceof HWorkspaceFs)) {
          HWorkspaceFs vWspFromFs = (HWorkspaceFs) vWspFrom;
          synchronized (vWspFromFs) {
            XItemCache vItemCache = vWspFromFs.xGetItemCacheIfInMem(pSrc.getSrcUri());
            if (vItemCache != null) {
              // On enlève l'item, car il n'existe plus
              int vClientId = ContextWsp.getThreadClientInt();
              vItemCache.hRemove(true, vClientId);
            }
            // Null is returned whether or not an entry was found.
            return null;
          }
        }
        return null;
      }
      // On regarde si on peut créer un item à ce niveau
      IItemDef vItemDefFrom = pSrc.getAspect(IWspSrc.ITEMDEF_ASPECT_TYPE);
      // Null is returned when no item can be defined at this node.
      if (vItemDefFrom == null)
        return null;
      // The stream may be null, for example for a folder, and identification then runs without
      // content.
      InputStream vIn = pSrc.newInputStream(false);
      HStreamHandler vStreamHandler = vIn != null ? new HStreamHandler(vIn) : null;
      try {
        IItemType vItemType = HTreatIdentif.findItemType(vItemDefFrom.getWorkspace(), pSrc.getSrcUri(), null, vStreamHandler);
        int vClientId = ContextWsp.getThreadClientInt();
        // The save module validates the item against its current content and returns it.
        return vItemType.getModuleSave().hValidateItem(vItemDefFrom, vStreamHandler, vClientId, null);
      }
      finally {
        if (vStreamHandler != null)
          vStreamHandler.hCloseAndPurgeCache();
      }
    }
    catch (Exception e) {
      LogMgr.publishException(e);
      return null;
    }
  }

  /**
   * Modifier les pointeurs d'un déplacement
   * 
   * @param pUriFrom l'uri de la source
   * @param pIdFrom l'id de la source
   * @throws Exception i
   */
  protected void xRenamePointers(String pUriFrom, String pIdFrom) throws Exception {
    // On regarde si quelqu'un a des pointeurs sur l'objet en question
    ISearchRequestEditable vReq = SrcFeatureSearch.newRequest();
    // A LinkParents search from the old uri, run from the workspace root, finds the items that
    // link to the moved content.
    vReq.setMainExpression(new LinkParents().setStartPath(pUriFrom));
    Iterator<ISearchResultRow> vIt = SrcFeatureSearch.execute(vReq, getWorkspace().findNodeByUri(""));
    if (vIt.hasNext()) {
      IUser vUser = ThreadUser.getUser();
      // The thread's current plan is reused when there is one; otherwise a plan from the old uri
      // and id to this node's uri and id is built.
      IHRenamingPlan vRenamingPlan = WspSrcUtil.getCurrentRenamingPlan();
      if (vRenamingPlan == null)
        vRenamingPlan = new HRenamingPlanItem(pUriFrom, pIdFrom, getSrcUri(), SrcFeatureIds.getSrcId(getSubSrcNode()));
      do {
        ISrcNode vSrcNode = vIt.next().getSrcNode();
        // Items that are part of the plan, and items the plan already reports as done (addUriDone
        // returns false), are skipped, so each pointing item is rewritten at most once.
        if ((vRenamingPlan.isInPlan(vSrcNode.getSrcUri())) || !vRenamingPlan.addUriDone(vSrcNode.getSrcUri()))
          continue;
        try {
          IItemDef vItemDef = vSrcNode.getAspect(IWspSrc.ITEMDEF_ASPECT_TYPE);
          IItemType vItemType = getWorkspace().hGetItemType(vItemDef.getUriSs());
          if (vItemType != null) {
            IHModuleRename vModuleRename = vItemType.getModuleRename();
            if (vModuleRename != null) {
              // The pointing item's node is looked up by uri and cast to this class to reach its
              // sub-node's fields updater.
              final IFieldsUpdaterAspect vFieldsUpdater = ((WspSrcNodeItem) getWorkspace().findNodeByUri(vItemDef.getUri())).getSubSrcNode().getAspect(IFieldsUpdaterAspect.TYPE);
              try {
                if (vFieldsUpdater != null)
                  vFieldsUpdater.startUpdateFields();
                // The same definition is passed as source and target with client -1, so the item
                // rewrites its own references in place.
                vModuleRename.hRenameItem(vRenamingPlan, vItemDef, vItemDef, vUser, -1, null);
              }
              catch (Throwable e) {
                if (vFieldsUpdater != null)
                  vFieldsUpdater.cancelUpdateFields();
                // Throwables are wrapped to leave the lambda-free block with a runtime exception
                // for the outer catch.
                throw TunneledException.wrap(e);
              }
              if (vFieldsUpdater != null)
                vFieldsUpdater.endUpdateFields();
            }
          }
        }

        catch (Exception e) {
          // A failure on one pointing item is logged and the loop goes on to the next one.
          LogMgr.publishException(e, "Echec au recalcul du contenu d'un item pointeur d'un item renommé.");
        }
      }
      while (vIt.hasNext());
    }
  }

  /**
   * Méthode qui force un refresh des caches des pointeurs.
   * 
   * @param pUriFrom l'uri de départ
   * @throws Exception i
   */
  protected void xRefreshPointers(String pUriFrom) throws Exception {
    // On regarde si quelqu'un a des pointeurs sur l'objet en question
    ISearchRequestEditable vReq = SrcFeatureSearch.newRequest();
    // The same link search is used here, but the content is left untouched: only each result's
    // cache links are rebuilt.
    vReq.setMainExpression(new LinkParents().setStartPath(pUriFrom));
    HWorkspaceFs vWsp = (HWorkspaceFs) getWorkspace();
    Iterator<ISearchResultRow> vIt = SrcFeatureSearch.execute(vReq, vWsp.findNodeByUri(""));
    while (vIt.hasNext()) {
      synchronized (vWsp) {
        ISearchResultRow vSearchResultRow = vIt.next();
        // The unlinking and relinking are done under the workspace lock, one result at a time.
        XItemCache vItemCache = vWsp.xGetOrCreateItemCache(vSearchResultRow.getRowUri(), false);
        vItemCache.xUnlinkChilds();
        vItemCache.xLinkChilds();
      }
    }
  }

  @Override
  public void fillFields(IFieldsCollector pFieldsToCollect) throws Exception {
    // Si on est avec un sous-support on regarde si le sous-support apporte des informations
    IFieldsProviderAspect vFieldsProvider = getSubSrcNode().getAspect(IFieldsProviderAspect.TYPE);
    // The sub-node fills what it can first, and the loop then handles only the keys that are still
    // unfilled.
    if (vFieldsProvider != null)
      vFieldsProvider.fillFields(pFieldsToCollect);
    // Puis on calcule les spécificités
    String vDataKey;
    HModuleXul vModule = null;
    pFieldsToCollect.startIterate();
    for (vDataKey = pFieldsToCollect.nextUnfilledDataKey(); vDataKey != null; vDataKey = pFieldsToCollect.nextUnfilledDataKey()) {
      // Keys are compared by identity, so they must be the IItemDataKeys constants themselves.
      if (vDataKey == IItemDataKeys.DATAKEY_TITLE) {
        // Le titre de l'item
        pFieldsToCollect.setData(vDataKey, fItemCacheData.getItemCache().hGetTitle());
      }
      else if (vDataKey == IItemDataKeys.DATAKEY_ITEMSTATUS) {
        // Le statut de l'item
        synchronized (fItemCacheData.getItemCache().getWsp()) {
          pFieldsToCollect.setData(vDataKey, fItemCacheData.getItemCache().getPublicStatus());
        }
      }
      else if (vDataKey == IItemDataKeys.DATAKEY_ITEMSGN) {
        // La signature de l'item
        pFieldsToCollect.setData(vDataKey, fItemCacheData.getItemCache().hGetSignature());
      }
      else if ((vDataKey == IItemDataKeys.DATAKEY_UIPACK) || (vDataKey == IItemDataKeys.DATAKEY_UIMODEL)) {
        // The Xul module is looked up once, lazily, for both UI keys. If the item type has none,
        // those keys stay unfilled.
        if (vModule == null) {
          synchronized (fItemCacheData.getItemCache().getWsp()) {
            IItemType vItemType = fItemCacheData.getItemCache().getItemType();
            if (vItemType != null)
              vModule = (HModuleXul) vItemType.getModuleByClass(HModuleXul.class);
          }
        }
        if (vModule != null) {
          // Both values are computed for xGetUriRes, which is null for an item and a resource uri
          // in subclasses.
          if (vDataKey == IItemDataKeys.DATAKEY_UIPACK) {
            // Le package de l'interface
            pFieldsToCollect.setData(vDataKey, vModule.hGetPackage(xGetUriRes()));
          }
          else {
            // L'UImodel de l'interface
            pFieldsToCollect.setData(vDataKey, vModule.hGetModel(xGetUriRes()));
          }
        }
      }
    }
  }

  @Override
  public IByteStream transform(HTransformParams pParams) throws TransformContentException, Exception {
    // For a "facet" transform, the module is chosen by the facet name parameter and the item
    // signature. Its node's content is returned only when that node exists with content; otherwise
    // the result is null.
    if (pParams.hGetTransformType().equals("facet")) {
      ISgnModule vModule = null;
      synchronized (fItemCacheData.getItemCache().getWsp()) {
        XItemCache vItemCache = fItemCacheData.getItemCache();
        IItemType vItemType = vItemCache.getItemType();
        if (vItemType != null)
          vModule = vItemType.getSgnModule(pParams.hGetValueParam("facet"), vItemCache.hGetSignature());
      }
      if (vModule != null && vModule instanceof IFacet) {
        ISrcNode vSrc = ((IFacet) vModule).getFacet(this, null, pParams);
        if (vSrc != null && vSrc.getContentStatus() == ISrcContent.CONTENTSTATUS_EXIST)
          return new InputStreamByteStream(vSrc.newInputStream(false));
      }
      return null;
    }
    // Other transforms produce a file through the cache data, with a flag for nodes without
    // content. A null file gives null, and a file is returned as a stream over it.
    File vResult = xGetItemCacheData().transformAsStream(this, getContentStatus() == ISrcContent.CONTENTSTATUS_EXIST_NOCONTENT, pParams, null);
    if (vResult == null)
      return null;
    return new InputStreamByteStream(new FileInputStream(vResult));
  }

  @Override
  public ISrcNode transformAsNode(HTransformParams pParams) throws TransformContentException, Exception {
    // This is the same facet selection as transform, but the facet node is returned without any
    // status check.
    if (pParams.hGetTransformType().equals("facet")) {
      ISgnModule vModule = null;
      synchronized (fItemCacheData.getItemCache().getWsp()) {
        XItemCache vItemCache = fItemCacheData.getItemCache();
        IItemType vItemType = vItemCache.getItemType();
        if (vItemType != null)
          vModule = vItemType.getSgnModule(pParams.hGetValueParam("facet"), vItemCache.hGetSignature());
      }
      if (vModule != null && vModule instanceof IFacet) {
        return ((IFacet) vModule).getFacet(this, null, pParams);
      }
      return null;
    }

    // Non-facet transforms are delegated to the cache data with the same content-less flag.
    return xGetItemCacheData().transformAsNode(this, getContentStatus() == ISrcContent.CONTENTSTATUS_EXIST_NOCONTENT, pParams, null);
  }

  @Override
  public List<ISrcNode> getHistoryNodes() throws Exception {
    // History and versions are served by the feature helpers applied to the sub-node.
    return SrcFeatureHistory.getHistoryNodes(getSubSrcNode());
  }

  @Override
  public ISrcNode getHistoryNode(String pRefUri) throws Exception {
    return SrcFeatureHistory.getHistoryNode(getSubSrcNode(), pRefUri);
  }

  @Override
  public List<ISrcNode> getNetVersionNodes() throws Exception {
    return SrcFeatureVersions.getNetVersionNodes(getSubSrcNode());
  }

  @Override
  public void createNetVersion(Object... pOptions) throws Exception {
    SrcFeatureVersions.createNetVersion(getSubSrcNode(), pOptions);
  }

  /**
   * Est-ce que le nom est valide pour être listé et donc accessible (sert à masquer un répertoire .svn s'il y en a un).
   * 
   * @param pSrcName le nom du noeud enfant
   * @return si le noeud est valide
   * @throws Exception i
   */
  protected boolean xValidChildName(String pSrcName) throws Exception {
    // Only the exact name ".svn" is hidden; every other name is listed.
    return !pSrcName.equals(".svn");
  }

  /**
   * Si ce noeud est une ressource, renvoit son uri. Surchageable.
   * 
   * @return null
   */
  protected String xGetUriRes() {
    // An item has no resource uri; resource subclasses override this.
    return null;
  }

  /**
   * @return l'itemType défini ou se déduisant du noeud (peut être null s'il n'y a pas d'itemtype).
   * @throws Exception i
   */
  protected IItemType getItemType() throws Exception {
    // The type is read under the lock and may be null when no type applies.
    synchronized (fItemCacheData.getItemCache().getWsp()) {
      return fItemCacheData.getItemCache().getItemType();
    }
  }

  @Override
  public RolesSet overrideRoles(RolesSet pSetToUpdate) throws Exception {
    // The sub-node's override is applied first. When it gives a non-null set, each workspace hook
    // then updates that set in list order.
    pSetToUpdate = SrcFeatureRoles.overrideRoles(getSubSrcNode(), pSetToUpdate);
    if (pSetToUpdate != null) {
      List<IUserRolesHook> vHooks = (List<IUserRolesHook>) getWorkspace().getHooks(IUserRolesHook.class);
      if (vHooks != null)
        for (int i = 0; i < vHooks.size(); i++)
          vHooks.get(i).overrideRoles(this, pSetToUpdate);
    }
    return pSetToUpdate;
  }

  @Override
  public RolesSet getInheritedRoles() throws Exception {
    return SrcFeatureRoles.getInheritedRoles(getSubSrcNode());
  }

  // Gestion d'une tache associée

  protected ISrcTask getSubTask() {
    // The task methods below require the wrapped content to implement ISrcTask, and they forward
    // to it unchanged.
    return (ISrcTask) fSubSrcContent;
  }

  @Override
  public void setActStage(IAct.ActStage pStage) {
    // Stage, title, users, contents, dates and completion all read and write the sub-content's
    // task directly.
    getSubTask().setActStage(pStage);
  }

  @Override
  public void setActTitle(String pTitle) {
    getSubTask().setActTitle(pTitle);
  }

  @Override
  public IActInvolvedUser putActInvolvedUser(IUser pUser, int pInvolvements) {
    return getSubTask().putActInvolvedUser(pUser, pInvolvements);
  }

  @Override
  public boolean removeActInvolvedUser(String pAccountUser) {
    return getSubTask().removeActInvolvedUser(pAccountUser);
  }

  @Override
  public IActTouchedContent putActTouchedContent(ISrcContent pContent) {
    return getSubTask().putActTouchedContent(pContent);
  }

  @Override
  public boolean removeActTouchedContent(String pContentId) {
    return getSubTask().removeActTouchedContent(pContentId);
  }

  @Override
  public String getActId() {
    return getSubTask().getActId();
  }

  @Override
  public String getActTitle() {
    return getSubTask().getActTitle();
  }

  @Override
  public IAct.ActStage getActStage() {
    return getSubTask().getActStage();
  }

  @Override
  public Collection<IActInvolvedUser> getActInvolvedUsers() {
    return getSubTask().getActInvolvedUsers();
  }

  @Override
  public IActInvolvedUser getActInvolvedUser(String pAccount) {
    return getSubTask().getActInvolvedUser(pAccount);
  }

  @Override
  public Collection<IActTouchedContent> getActTouchedContents() {
    return getSubTask().getActTouchedContents();
  }

  @Override
  public IActTouchedContent getActTouchedContent(String pContentId) {
    return getSubTask().getActTouchedContent(pContentId);
  }

  @Override
  public long getDeadline() {
    return getSubTask().getDeadline();
  }

  @Override
  public void setDeadline(long pDt) {
    getSubTask().setDeadline(pDt);
  }

  @Override
  public long getExecutionDt() {
    return getSubTask().getExecutionDt();
  }

  @Override
  public void setExecutionDt(long pDt) {
    getSubTask().setExecutionDt(pDt);
  }

  @Override
  public String getCompletedBy() {
    return getSubTask().getCompletedBy();
  }

  @Override
  public void setCompletedBy(String pBy) {
    getSubTask().setCompletedBy(pBy);
  }

  // TachesHandler

  @Override
  public int countTasks(Object... pOptions) {
    try {
      // Counting is delegated to the sub-content's task handler, and checked exceptions are
      // tunneled as unchecked ones.
      return fSubSrcContent.getAspect(ISrcTaskHandler.TYPE).countTasks(pOptions);
    }
    catch (Exception e) {
      throw TunneledException.wrap(e);
    }
  }

  @Override
  public Iterator<ISrcTask> scanTasks(Object... pOptions) {
    try {
      final HWorkspaceFs vWsp = fItemCacheData.fItemCache.getWsp();
      // The sub-handler's iterator is wrapped so that each task is mapped to the source node of
      // its item cache. Callers therefore get workspace nodes, and a null element passes through
      // as null.
      return new IteratorWrapperBase<ISrcTask>(fSubSrcContent.getAspect(ISrcTaskHandler.TYPE).scanTasks(pOptions)) {
        @Override
        public ISrcTask next() {
          try {
            ISrcTask vTask = (ISrcTask) fSub.next();
            if (vTask == null)
              return null;
            synchronized (vWsp) {
              // Each task is looked up, or given a cache entry, under the workspace lock.
              return vWsp.xGetOrCreateItemCache((ISrcNode) vTask).getSource();
            }
          }
          catch (Exception e) {
            throw TunneledException.wrap(e);
          }
        }
      };
    }
    catch (Exception e) {
      throw TunneledException.wrap(e);
    }
  }

}
