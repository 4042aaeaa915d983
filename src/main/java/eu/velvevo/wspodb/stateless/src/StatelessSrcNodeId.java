package eu.velvevo.wspodb.stateless.src;

import com.orientechnologies.orient.core.id.ORID;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.act.IAct;
import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.feature.copymove.SrcFeatureCopyMove;
import com.velvevo.src.feature.ids.IIdAspect;
import com.velvevo.src.feature.ids.SrcFeatureIds;
import com.velvevo.src.feature.tasks.ISrcTask;
import com.velvevo.src.feature.tasks.ISrcTaskHandler;

import eu.velvevo.commons.user.IUser;
import eu.velvevo.commons.user.IUserGroupable;
import eu.velvevo.commons.user.IUserMgr;
import eu.velvevo.commons.user.ThreadUser;
import eu.velvevo.commons.util.collections.IteratorBufferedNextBase;
import eu.velvevo.commons.util.lang.Options;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.commons.util.lang.TunneledException;
import eu.velvevo.orient.IDatabase;
import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.lib.base.ValueBlob;
import eu.velvevo.orient.recordstruct.lib.bigable.ValueBigableSortedMap;
import eu.velvevo.orient.recordstruct.lib.link.named.ValueRevLinksNamed;
import eu.velvevo.orient.recordstruct.link.ILink;
import eu.velvevo.orient.recordstruct.link.ILinkNamedAdapter;
import eu.velvevo.orient.recordstruct.link.IValueRevLinks;
import eu.velvevo.orient.recordstruct.link.LinkUtils;
import eu.velvevo.wspodb.auth.IOdbUserAdapter;
import eu.velvevo.wspodb.config.WspOdbTypes;
import eu.velvevo.wspodb.stateless.act.StatelessSrcAnnot;
import eu.velvevo.wspodb.struct.IValueSrcContent;
import eu.velvevo.wspodb.struct.IValueSrcContentId;
import eu.velvevo.wspodb.struct.lib.ValueScId;
import eu.velvevo.wspodb.struct.lib.ValueScIdAliases;
import eu.velvevo.wspodb.struct.lib.act.ValueRevLinkKeyAct;
import eu.velvevo.wspodb.struct.lib.act.ValueRevLinksAct;
import eu.velvevo.wspodb.struct.lib.histovers.ValueSnapshotRoot;
import eu.velvevo.wspodb.wsp.src.OdbWspSrcNodeAbstract;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Noeud stateless basé sur un contenu avec id, qui supporte les IIdAspect et ISrcTaskHandler.
 */
public class StatelessSrcNodeId extends StatelessSrcNode implements IIdAspect, ISrcTaskHandler {
  /**
   * Itérateur qui charge chaque tâche à la demande.
   */
  protected class TaskIterator extends IteratorBufferedNextBase<ISrcTask> {
    protected Iterator<Map.Entry<ValueRevLinkKeyAct, IValue<?>>> fSubIt;
    protected IDatabase fDb;

    public TaskIterator(Iterator<Map.Entry<ValueRevLinkKeyAct, IValue<?>>> pSubIt, IDatabase pDb, @SuppressWarnings("unused") Object... pOptions) {
      fSubIt = pSubIt;
      fDb = pDb;
    }

    @SuppressWarnings("unchecked")
    @Override
    public boolean hasNext() {
      if (fNext != null) {
        return true;
      }
      if (fSubIt.hasNext()) {
        Map.Entry<ValueRevLinkKeyAct, IValue<?>> vEntry = fSubIt.next();
        IValueSrcContent<?> vTask = fDb.loadValue(vEntry.getKey().getRid());
        fNext = new StatelessSrcAnnot(vTask);
      }
      return fNext != null;
    }

  }

  public StatelessSrcNodeId(IValueSrcContent pValue) {
    super(pValue);
  }

  @Override
  @SuppressWarnings("unchecked")
  public <T> T getAspect(ISrcAspectDef<T> pDefinition) throws Exception {
    if (pDefinition == IIdAspect.TYPE) {
      return (T) this;
    } else if (pDefinition == ISrcTaskHandler.TYPE) {
      return (T) this;
    }
    return super.getAspect(pDefinition);
  }

  @Override
  public boolean removeSrc() throws Exception {
    // Only a value whose record is already stored is removed. It is marked with status -1 and
    // saved rather than deleted. It returns false when there is no writable value or the record
    // was never saved.
    IValueSrcContent<?> vSrcValue = getWritableValue(false);
    if ((vSrcValue != null) && !vSrcValue.getMainRecord().getIdentity().isNew()) {
      setStatus(-1);
      save(true);
      return true;
    }
    return false;
  }

  @Override
  public String getSrcId(boolean pCreateIfNone) throws Exception {
    // Reading with getScIdIfExist leaves the node unchanged. Only when pCreateIfNone is set and no
    // id exists is getScId called, and the node saved so that the id it yields is stored.
    String vScId = getMasterValue().getExtension(WspOdbTypes.SCID).getScIdIfExist();
    if (pCreateIfNone && vScId == null) {
      vScId = getMasterValue().getExtension(WspOdbTypes.SCID).getScId();
      save(true);
    }
    return SrcFeatureIds.buildSrcIdFromIdValue(vScId);
  }

  public String getScId() {
    return ((IValueSrcContentId) getMasterValue()).getScId().getScIdIfExist();
  }

  @Override
  public int countTasks(Object... pOptions) {
    // Counting walks the whole iterator, so it costs one task load per entry. A null iterator,
    // given when there is no writable value, counts as 0.
    Iterator<ISrcTask> vIt = scanTasks(pOptions);
    if (vIt == null) return 0;
    int vCount = 0;
    while (vIt.hasNext()) {
      vCount++;
      vIt.next();
    }
    return vCount;
  }

  @Override
  public Iterator<ISrcTask> scanTasks(Object... pOptions) {
    IValueSrcContent<?> vSrc = getWritableValue(false);
    // This returns null, not an empty iterator, when there is no writable value. countTasks relies
    // on that.
    if (vSrc == null) return null;

    // With includeDescendants, tasks are gathered from the involved users' act links instead of
    // this node's. Either involvedUser or involvedUsers must be given, otherwise ScException is
    // thrown.
    if (Options.isTrue(pOptions, "includeDescendants")) {
      // Recherche des tâches par utilisateur impliqué
      String vAccount = (String) Options.get(pOptions, "involvedUser");
      if (vAccount != null) {
        return scanTaskForUser(vAccount, vSrc, new HashMap<ORID, ISrcTask>(), pOptions).values().iterator();
      }
      @SuppressWarnings("unchecked")
      Collection<String> vAccounts = (Collection<String>) Options.get(pOptions, "involvedUsers");
      if (vAccounts != null) {
        // One map keyed by task rid is shared across all accounts, so a task involving several
        // users appears once.
        HashMap<ORID, ISrcTask> vResult = new HashMap<>();
        for (String vAcc : vAccounts) {
          scanTaskForUser(vAcc, vSrc, vResult, pOptions);
        }
        return vResult.values().iterator();
      }
      throw new ScException("not implemented...");
    } else {
      // Without includeDescendants, only acts linked to this node's own record are listed,
      // filtered by stage in getActMap.
      ValueRevLinksAct vActs = vSrc.getMainRecord().getRevLinks(WspOdbTypes.REVLINKS_ACT);
      if (vActs != null) {
        ValueBigableSortedMap<ValueRevLinkKeyAct, IValue<?>> vMap = getActMap(vActs, pOptions);
        if (vMap != null) {
          return new TaskIterator(vMap.getPojo().entrySet().iterator(), vSrc.getDb(), pOptions);
        }
      }
    }
    // This is the empty result when the record has no act links or the stage map is null.
    return Collections.EMPTY_LIST.iterator();
  }

  protected HashMap<ORID, ISrcTask> scanTaskForUser(String pAccount, IValueSrcContent<?> pSrc, HashMap<ORID, ISrcTask> pResult, Object... pOptions) {
    // Seul le noeud racine est supporté
    if (getSrcUri().equals("")) {
      // The root's workspace scId is compared with each task's wsp scId, so tasks from other
      // workspaces are dropped.
      String vWspId = pSrc.getExtension(WspOdbTypes.SCID).getScId();
      try {
        IUser vUser = ThreadUser.getUser();
        // An account other than the current thread user is resolved through the user manager. An
        // unknown account returns pResult unchanged.
        if (!vUser.getAccount().equals(pAccount)) {
          vUser = vUser.getAdapted(IUserMgr.class).getUser(pAccount);
        }
        if (vUser == null) {
          return pResult;
        }
        IDatabase vDb = pSrc.getDb();
        if (Options.isTrue(pOptions, "involvedUserGroups")) {
          // On scanne les groups du users
          IUserGroupable vGroupable = vUser.getAdapted(IUserGroupable.class);
          if (vGroupable != null) {
            String[] vFlattenedGroups = vGroupable.getFlattenedGroups();
            // When involvedUserGroups is set and more than one flattened group is returned, acts
            // are collected for each group account and the method returns there. Otherwise it
            // falls through to the user's own acts below.
            if (vFlattenedGroups != null && vFlattenedGroups.length > 1) {
              IUserMgr vUserMgr = vUser.getAdapted(IUserMgr.class);
              for (String vAcc : vFlattenedGroups) {
                ORID vUserRid = vUserMgr.getUser(vAcc).getAdapted(IOdbUserAdapter.class).getRid(vUser);
                IRecordStruct<?> vUserRec = (IRecordStruct<?>) vDb.load(vUserRid);
                ValueRevLinksAct vRevLinks = vUserRec.getRevLinks(WspOdbTypes.REVLINKS_ACT);
                ValueBigableSortedMap<ValueRevLinkKeyAct, IValue<?>> vActs = vRevLinks != null ? getActMap(vRevLinks, pOptions) : null;
                if (vRevLinks != null && vActs != null) {
                  for (ValueRevLinkKeyAct vKey : vActs.getPojo().keySet()) {
                    // A rid already in the map is skipped before loading, so tasks found for an
                    // earlier account or group are not read again.
                    if (!pResult.containsKey(vKey.getRid())) {
                      // Si le rid n'est pas déjà présent, on load, puis on filtre sur le wsp
                      @SuppressWarnings("unchecked")
                      IValueSrcContent<?> vTask = vDb.loadValue(vKey.getRid());
                      if (vTask.getExtension(WspOdbTypes.TASK).getWspScId().equals(vWspId)) {
                        pResult.put(vKey.getRid(), new StatelessSrcAnnot(vTask));
                      }
                    }
                  }
                }
              }
              return pResult;
            }
          }
        }
        ORID vUserRid = vUser.getAdapted(IOdbUserAdapter.class).getRid(vUser);
        IRecordStruct<?> vUserRec = (IRecordStruct<?>) vDb.load(vUserRid);
        ValueRevLinksAct vRevLinks = vUserRec.getRevLinks(WspOdbTypes.REVLINKS_ACT);
        ValueBigableSortedMap<ValueRevLinkKeyAct, IValue<?>> vActs = vRevLinks != null ? getActMap(vRevLinks, pOptions) : null;
        if (vRevLinks != null && vActs != null) {
          for (ValueRevLinkKeyAct vKey : vActs.getPojo().keySet()) {
            if (!pResult.containsKey(vKey.getRid())) {
              // Si le rid n'est pas déjà présent, on load, puis on filtre sur le wsp
              @SuppressWarnings("unchecked")
              IValueSrcContent<?> vTask = vDb.loadValue(vKey.getRid());
              if (vTask.getExtension(WspOdbTypes.TASK).getWspScId().equals(vWspId)) {
                pResult.put(vKey.getRid(), new StatelessSrcAnnot(vTask));
              }
            }
          }
        }
        return pResult;
      } catch (Exception e) {
        // Checked exceptions are tunneled because scanTasks declares none.
        throw TunneledException.wrap(e);
      }
    }
    throw new ScException("not implemented...");

  }

  protected ValueBigableSortedMap<ValueRevLinkKeyAct, IValue<?>> getActMap(ValueRevLinksAct pRevLinks, Object[] pOptions) {
    // actStage must be the exact name of an IAct.ActStage constant, or valueOf throws
    // IllegalArgumentException. With no option, the pending acts are used.
    String vStage = (String) Options.get(pOptions, "actStage");
    if (vStage != null) {
      switch (IAct.ActStage.valueOf(vStage)) {
        case pending:
          return pRevLinks.getPendingActs();
        case completed:
          return pRevLinks.getCompletedActs();
        case forthcoming:
          return pRevLinks.getForthcomingActs();
      }
    }
    return pRevLinks.getPendingActs();
  }

  /**
   * Déplace la source vers ce noeud. Si la source est de même type, les enfants sont fusionnés récursivement selon le comportement demandé.
   */
  @Override
  public void moveFrom(ISrcNode pFrom, SrcFeatureCopyMove.IIfTargetExistBehavior pIfTargetExist, Object... pOptions) throws Exception {
    keepRecordsInTransaction(); // On force la présence dans les transaction courantes avant de faire les copies
    // The source's OdbWspSrcNode aspect is removed from this database's retained objects before
    // anything is moved.
    getMasterValue().getDb().getRetainedObjects().remove(pFrom.getAspect(OdbWspSrcNodeAbstract.ODBWSPSRCNODE_ASPECT_TYPE));

    StatelessSrcNode vSrcFrom = pFrom.getAspect(STATELESSSRCNODE_ASPECT_TYPE);
    if (vSrcFrom != null) { // On va merger proprement si ce type de source...
      vSrcFrom.keepRecordsInTransaction(); // On force la présence dans les transaction courantes avant de faire les copies
      if (vSrcFrom instanceof StatelessSrcNodeId) {
        StatelessSrcNode vParentFrom = (StatelessSrcNode) vSrcFrom.getNodeLnkParent();
        StatelessSrcNode vParentTarget = (StatelessSrcNode) getNodeLnkParent();
        if (vParentFrom != null && vParentTarget != null) {
          int vTargetStatus = getContentStatus();
          // The behaviour callback is consulted only for a target with positive status. Status 0
          // or -1 is handled as replace.
          SrcFeatureCopyMove.IfTargetExist vBehavior = (vTargetStatus > 0) ? pIfTargetExist.onTargetExist(pFrom, this, vTargetStatus) : SrcFeatureCopyMove.IfTargetExist.replace;
          switch (vBehavior) {
            case replace:
              // In replace, the source record survives and takes the target's place under the
              // target's name, while the old target value is merged into it and deleted. The old
              // parent is unlinked and saved before the merge. resetAfterMove then gives the
              // source node a fresh empty record, so the two nodes no longer share one value.
              String vTargetName = getContentName(); // On retient le nom du target
              IValueSrcContent<?> vValueParentFrom = vParentFrom.getMasterValue();
              vValueParentFrom.removeChild(vSrcFrom.getContentName()); // On dé-link le vSrcValue courant de sa valueParent
              vParentFrom.save(true); // On sauve
              // On merge le target dans la source, qui sera conservée
              merge2Nodes(this, (StatelessSrcNodeId) vSrcFrom);
              // On sauve celui qui sera à garder
              vSrcFrom.save(true);
              // On affecte le nodeTarget à la nouvelle valeur
              this.setMasterValue(vSrcFrom.getMasterValue());
              getMasterValue().setContentName(vTargetName);
              // On réaffecte à la nouvelle valeur (remplacée)
              vParentTarget.setStatus(2); // the parents of the target become folders, as on a creation
              vParentTarget.getMasterValue().putChild(vTargetName, getMasterValue());
              // On recrée une nouvelle value pour la source
              ((StatelessSrcNodeId) vSrcFrom).resetAfterMove();
              // On sauve.
              save(true);
              break;
            case mergeChildren:
              // A target not already at status 2 has its content truncated. If it was at -1, its
              // children are also removed before it is set to 2. A target already at 2 keeps its
              // content.
              if (vTargetStatus != 2) {
                ValueBlob vBlob = getMasterValue().getContent();
                if (vBlob != null) {
                  vBlob.truncate();
                }
                if (vTargetStatus == -1) {
                  // On supprime proprement les enfants
                  List<ISrcNode> vChildren = listChildrenNodes(null);
                  if (vChildren != null) {
                    for (ISrcNode vSrcNode : vChildren) {
                      vSrcNode.removeSrc();
                    }
                  }
                }
                setStatus(2);
              }
              // On merge récursivement les enfants
              {
                List<ISrcNode> vFromChildren = vSrcFrom.listChildrenNodes(null);
                if (vFromChildren != null) {
                  for (ISrcNode vSrcNode : vFromChildren) {
                    // Each source child is moved onto the same-named child of this node with the
                    // same behaviour, so the merge recurses down the tree.
                    SrcFeatureCopyMove.move(vSrcNode, findNodeChild(vSrcNode.getContentName()), pIfTargetExist, pOptions);
                  }
                }
              }
              // On merge la source dans le target
              merge2Nodes((StatelessSrcNodeId) vSrcFrom, this);
              // On recrée une nouvelle value pour la source
              ((StatelessSrcNodeId) vSrcFrom).resetAfterMove();
              // On sauve.
              save(true);
              break;
            case skip:
              return;
            case changeTarget:
              // changeTarget restarts the whole move on the target given by the behaviour. This
              // node is not saved.
              ISrcNode vTargetBis = pIfTargetExist.getNewTarget(pFrom, this, vTargetStatus);
              SrcFeatureCopyMove.move(pFrom, vTargetBis, pIfTargetExist, pOptions);
              return;
          }
        } else {
          // Cas où on n'a pas de parent: noeud détaché de l'arbre ou racine
          SrcFeatureCopyMove.defaultMove(vSrcFrom, this, pIfTargetExist, pOptions);
        }
      } else {
        // Cas d'une source stateless sans id
        SrcFeatureCopyMove.defaultMove(vSrcFrom, this, pIfTargetExist, pOptions);
      }
    }
    // Cas d'une source dont le type n'est pas stateless
    else {
      SrcFeatureCopyMove.defaultMove(pFrom, this, pIfTargetExist, pOptions);
    }
  }

  protected void merge2Nodes(StatelessSrcNodeId pSrcToDelete, StatelessSrcNodeId pSrcToKeep) {
    IValueSrcContent<?> vValueToDelete = pSrcToDelete.getMasterValue();
    // On ne merge que si l'ID de la value à supprimer doit être conservé
    if (isScIdMustBeKept(vValueToDelete)) {
      IValueSrcContent<?> vValueToKeep = pSrcToKeep.getMasterValue();
      // On scanne les linkeurs valeurs directement vers le record, et on migre les ValueToDelete
      ValueRevLinksNamed vRevLinksToDelete = vValueToDelete.getMainRecord().getRevLinks(WspOdbTypes.REVLINKS_DRV_HASMASTER);
      ValueRevLinksNamed vRevLinksToKeep = vValueToKeep.getMainRecord().getRevLinks(WspOdbTypes.REVLINKS_DRV_HASMASTER);
      if (vRevLinksToDelete != null) {
        // On repère les enregistrement où switcher pour ne pas bosser directement dans la liste qu'on veut scanner
        ArrayList<IRecordStruct<?>> vRecToSaveList = new ArrayList<>();
        // For each derived axis, if the kept node has no link of that name, the link is
        // redirected. Otherwise the two derived values are merged. Linkers are only collected here
        // and saved after the loop, so the rev-link list is not changed while it is being scanned.
        for (ILink vLinkToDelete : vRevLinksToDelete.getLinks()) {
          String vDrvAxis = vLinkToDelete.getAdapted(ILinkNamedAdapter.class).getLinkTypeName();
          ILink vLinkToKeep = vRevLinksToKeep != null ? vRevLinksToKeep.getFirstLinkByName(vDrvAxis) : null;
          if (vLinkToKeep == null) {
            // S'il n'y avait pas déjà de lien avec cet axe, on redirige le lien
            vLinkToDelete.getLinkValueInLinker().setLinked(vValueToKeep.getMainRecord());
            // Et il faut sauver le linker
            vRecToSaveList.add(vLinkToDelete.getLinker());
          } else {
            // Si existe déjà un lien, on merge les deux values liées
            IValueSrcContent<?> vDrvValueToDelete = (IValueSrcContent<?>) vLinkToDelete.getLinker().getValue();
            IValueSrcContent<?> vDrvValueToKeep = (IValueSrcContent<?>) vLinkToKeep.getLinker().getValue();
            merge2NodeValues(vDrvValueToDelete, vDrvValueToKeep);
            // Et il faut sauver la value conservée
            vRecToSaveList.add(vDrvValueToKeep.getMainRecord());
          }
        }
        // On sauve tout, car il y a eu des switch
        for (IRecordStruct<?> vRecordToSave : vRecToSaveList) {
          vRecordToSave.save();
        }
      }
      // Puis avec les linkeurs sur la value
      merge2NodeValues(vValueToDelete, vValueToKeep);
    }
  }

  /**
   * On doit conserver l'ID s'il existe et, pour un noeud fantôme, s'il est référencé par autre chose que le lien parent-enfant.
   */
  protected boolean isScIdMustBeKept(IValueSrcContent<?> pValueToDelete) {
    // With no scId there is nothing to preserve. For example, a phantom node whose only rev links
    // are REVLINKS_SRC_HASCHILD returns false.
    if (pValueToDelete.getExtension(WspOdbTypes.SCID).getScIdIfExist() == null) {
      return false;
    }
    if (pValueToDelete.isPhantomNode()) {
      Collection<IValueRevLinks> vAllRevLinks = pValueToDelete.getMainRecord().getAllRevLinks();
      for (IValueRevLinks vRevLinks : vAllRevLinks) {
        if (vRevLinks.getStruct() != WspOdbTypes.REVLINKS_SRC_HASCHILD) {
          return true;
        }
      }
      return false;
    }
    return true;
  }

  /**
   * On passe d'une value à l'autre tous les liens, on delete la première et on ajoute son id aux alias de la seconde.
   */
  protected void merge2NodeValues(IValueSrcContent<?> pValueToDelete, IValueSrcContent<?> pValueToKeep) {
    ValueScIdAliases vAliases = pValueToKeep.getOrCreateExtension(WspOdbTypes.SCID_ALIASES);
    // The old id is copied into the aliases before the record is deleted, because the copy reads
    // from that record. It is added to the aliases only after the delete.
    ValueScId vOldId = pValueToDelete.getExtension(WspOdbTypes.SCID).copy(vAliases, IValue.CopyObjective.forMove);
    LinkUtils.switchIdInAllLinkers(pValueToDelete.getMainRecord(), pValueToKeep.getMainRecord());
    pValueToDelete.getMainRecord().delete();
    vAliases.add(vOldId);
  }

  /**
   * Recrée une nouvelle value vide, dans un nouveau record, pour ce noeud.
   */
  @SuppressWarnings("unchecked")
  protected void resetAfterMove() {
    // The new record comes from the same database. The value keeps the struct and content name but
    // has no content or id of its own.
    IRecordStruct<IValue<?>> vRecord = (IRecordStruct<IValue<?>>) getMasterValue().getDb().newInstance();
    IValueSrcContent<?> vVal = (IValueSrcContent<?>) getMasterValue().getStruct().toValue(getContentName(), vRecord);
    vRecord.setValue(vVal);
    setMasterValue(vVal);
  }

  @Override
  protected StatelessSrcNode createNode(IValueSrcContent<?> pValue) {
    return new StatelessSrcNodeId(pValue);
  }

  @SuppressWarnings("unchecked")
  @Override
  protected IValueSrcContent createNullValue() {
    // The null value has an empty name and no record.
    return WspOdbTypes.SRC_CONTENT_ID.toValue("", null);
  }

  @Override
  protected void onBeforeSave(IValueSrcContent<?> pSrcValue, boolean pUpdateLastModifAndUser) {
    super.onBeforeSave(pSrcValue, pUpdateLastModifAndUser);
    // Définit que la snapshot doit être mise à jour
    ValueSnapshotRoot vSnpRoot = pSrcValue.getExtension(WspOdbTypes.SNAPSHOT_ROOT);
    // A snapshot root is optional. It is marked live-dirty only when present, so every save flags
    // the snapshot for update.
    if (vSnpRoot != null) {
      vSnpRoot.setLiveDirty(true);
    }
    // Mise à jour du touchstamp
    pSrcValue.onEvent("updateTouchStamp", false, true, null);
  }
}
