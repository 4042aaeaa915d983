/*
 * Presents a derived ("drv") layer over a master content tree as stateless source nodes: each node
 * wraps a master value and, lazily, a ValueDrvSrcContent found through the master's reverse links
 * under the node's drv axis. Reads resolve content and status from this node's drv value when it
 * overrides the master (status 52, 53 or 54). Otherwise they use the first axis on the default
 * find path whose drv overrides it, or the master itself. Writes go through getWritableValue,
 * which can build the drv record on demand, and save, which commits master and drv record in one
 * transaction. getDrvState compares stored "done" blob snapshots with current blobs to classify a
 * leaf, and aggregates child states for folders.
 */
package eu.velvevo.wspodb.stateless.src;

import com.velvevo.m.bdp.item.fs.WspSrcUtil;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.feature.copymove.SrcFeatureCopyMove;
import com.velvevo.src.feature.drv.IDrvAspect;
import com.velvevo.src.feature.drv.SrcFeatureDrv;
import com.velvevo.src.feature.fields.IFieldsCollector;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.user.IUser;
import eu.velvevo.commons.user.ThreadUser;
import eu.velvevo.commons.util.collections.ListFilterBase;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.commons.util.lang.TunneledException;
import eu.velvevo.orient.IDatabase;
import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.lib.base.ValueBlob;
import eu.velvevo.orient.recordstruct.lib.link.named.ValueRevLinksNamed;
import eu.velvevo.orient.recordstruct.lib.primitive.ValueByte;
import eu.velvevo.orient.recordstruct.link.ILink;
import eu.velvevo.orient.recordstruct.link.LinkUtils;
import eu.velvevo.wsp.item.IWspSrc;
import eu.velvevo.wspodb.config.WspOdbTypes;
import eu.velvevo.wspodb.struct.IValueLifeCycle;
import eu.velvevo.wspodb.struct.IValueSrcContent;
import eu.velvevo.wspodb.struct.lib.drv.ValueDrvSrcContent;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Node whose reads and writes are redirected to the drv value for fDrvAxis, falling back to the
 * master or to other axes listed in fDefaultSrcFindPath.
 */
public class StatelessSrcNodeDrv extends StatelessSrcNodeId{

  /** La relation qui cree l'execution drivée */
  protected String fDrvAxis;
  /** le chemin où chercher un contenu par défaut */
  protected String[] fDefaultSrcFindPath;
  /** La value de gestion du noeud drv */
  protected ValueDrvSrcContent fDrvValue;

  /**
   * Cache for getDefaultContentValue(); setStatus and deleteOverridenContent clear it, because
   * they can change which value supplies the default.
   */
  protected IValueSrcContent<?> fDefaultContentValue;

  /**
   * The drv value is left null here; getWritableValue resolves it later from the master's reverse
   * links, and creates it only when asked to.
   */
  public static StatelessSrcNodeDrv getOrCreateDrv(IValueSrcContent<?> pMaster, String pAxisDrv, String[] pDefaultSrcFindPath){
    return new StatelessSrcNodeDrv(pMaster, null, pAxisDrv, pDefaultSrcFindPath);
  }
  /**
   * Used when the drv value is already known; the master is taken from that value, so the two are
   * consistent from the start.
   */
  public static StatelessSrcNodeDrv getDrvFromValue(ValueDrvSrcContent pDrvSrcContentValue, String pAxisDrv, String[] pDefaultSrcFindPath){
    return new StatelessSrcNodeDrv(pDrvSrcContentValue.getMaster(), pDrvSrcContentValue, pAxisDrv, pDefaultSrcFindPath);
  }

   protected StatelessSrcNodeDrv(IValueSrcContent<?> pMaster, ValueDrvSrcContent pDrv, String pAxisDrv, String[] pDefaultSrcFindPath){
    super(pMaster);
    fDrvAxis = pAxisDrv;
    fDefaultSrcFindPath = pDefaultSrcFindPath;
    fDrvValue = pDrv;
  }

  @Override
  public Object getAspect(ISrcAspectDef pDefinition) throws Exception {
    // The drv aspect is served by this node itself, so callers can cast the result to
    // StatelessSrcNodeDrv.
    if(pDefinition == IDrvAspect.TYPE)return this;
    return super.getAspect(pDefinition);
  }

  @Override
  public List<String> listChildrenNames(List<String> pListToAppend, int pStatusChildren) throws Exception {
    if(pListToAppend == null) pListToAppend = new ArrayList<>();
    Iterator<IValueSrcContent<?>> vIt = getMasterValue().getChildrenIterator();
    while (vIt.hasNext()) {
      IValueSrcContent<?> vMasterValue = vIt.next();
      // Si status = 54 SUPPRESSION alors on ne le liste pas
      int vSt = getDefaultContentStatusFromMaster(vMasterValue, false);
      // A filter of 0 accepts any effective status; any other value keeps only children whose
      // effective status (1 file, 2 folder, taken from the overriding drv or the master) equals
      // it.
      if(vSt != -1 && (pStatusChildren == 0 || pStatusChildren == vSt)) pListToAppend.add(vMasterValue.getContentName());
    }
    return pListToAppend;
  }

  @Override
  public List<ISrcNode> listChildrenNodes(List<ISrcNode> pListToAppend) throws Exception {
    if(pListToAppend == null) pListToAppend = new ArrayList<>();
    Iterator<IValueSrcContent<?>> vIt = getMasterValue().getChildrenIterator();
    while (vIt.hasNext()) {
      IValueSrcContent<?> vMasterValue = vIt.next();
      if(getDefaultContentStatusFromMaster(vMasterValue, false) != -1){
        StatelessSrcNode vChild;
        // Each child is a fresh drv node sharing this axis and find path; children resolved to -1
        // (drv status 54) are skipped, exactly as in listChildrenNames.
        vChild = createNode(vMasterValue);
        pListToAppend.add(vChild.setNodeLnkParent(this));
      }
    }
    return pListToAppend;
  }

  @Override
  public void getTrashedNodes(List<StatelessSrcNode> pListToAppend) throws Exception {
    Iterator<IValueSrcContent<?>> vIt = getMasterValue().getChildrenIterator();
    while (vIt.hasNext()) {
      IValueSrcContent<?> vMasterChildValue = vIt.next();
      // Only the child's own drv value counts here: a child with no drv record, or hidden only by
      // a default axis, is not reported as trashed.
      StatelessSrcNodeDrv vChildDrv = createNode(vMasterChildValue);
      ValueDrvSrcContent vWritableValue = vChildDrv.getWritableValue(false);
      if(vWritableValue != null && vWritableValue.getDrvContentStatus() == 54) {
        pListToAppend.add((StatelessSrcNode) vChildDrv.setNodeLnkParent(this));
      }
    }
  }

  @Override
  public int getContentStatusInTrash() throws Exception {
    // Passing true may build an unsaved drv value. A trashed node (54) over a phantom master is a
    // folder (2) when its drv has no blob, else a file (1). Over a real master it takes the status
    // the master would have without this drv. A non-trashed node gives -1.
    ValueDrvSrcContent vWritable = getWritableValue(true);
    if(vWritable.getDrvContentStatus() == 54) {
      if(getMasterValue().isPhantomNode()){
        ValueBlob vBlob = vWritable.getContent();
        return vBlob == null || !vBlob.isExist() ? 2 : 1;
      }else{
        return getDefaultContentStatusFromMaster(fMasterValue, true);
      }
    }else{
      return -1;
    }
  }

  @Override
  protected ValueBlob getDefaultContentBlob() {
    ValueBlob vBlob = getDefaultContentValue().getContent();
    // When the default content is this node's own drv value and it holds no blob, the blob is read
    // instead from the value resolved while ignoring this drv (another axis or the master).
    if((vBlob == null || !vBlob.isExist()) && getDefaultContentValue() == getWritableValue(false)){
      IValueSrcContent<?> vDefault = getDefaultContentValue(true);
      vBlob = vDefault.getContent();
    }
    return vBlob;
  }

  @Override
  public boolean createAsFile() throws Exception {
    ValueDrvSrcContent vDrvValue = getWritableValue(true);
    byte vDrvContentStatus = vDrvValue.getDrvContentStatus();
    // 52 and 53 mean this axis already overrides the node, so creation is refused and nothing is
    // written.
    if(vDrvContentStatus == 52 || vDrvContentStatus == 53) return false;
    setStatus(1);
    vDrvValue.resetContent();
    save(true);
    return true;
  }

  @Override
  public boolean removeSrc() throws Exception {
    // Removal only stores -1 on this drv value (created if absent); the master content itself is
    // not touched.
    setStatus(-1);
    save(true);
    return true;
  }

  /**
   * @return true si on sait qu'un autre DRV ou le Master pointe déjà vers ce noeud (en expected)
   */
  protected boolean isMasterAlreadyUsed() throws Exception {
    // A non-phantom master has real content and always counts as used. A phantom one counts as
    // used when its reverse links name more than one axis, or a single axis other than fDrvAxis.
    IValueSrcContent<?> vMaster = getMasterValue();
    if(!vMaster.isPhantomNode()) return true;
    ValueRevLinksNamed vLinks = vMaster.getMainRecord().getRevLinks(WspOdbTypes.REVLINKS_DRV_HASMASTER);
    if(vLinks == null) return false;
    Set<String> vDrvAxis = vLinks.getLinkTypeNameLinkers();
    if(vDrvAxis.size() == 0) return false;
    if(vDrvAxis.size() > 1) return true;
    for (String vAxis : vDrvAxis) {
      if(!vAxis.equals(fDrvAxis)) return true;
    }
    return false;
  }

  @Override
  public boolean createAsFolder() throws Exception {
    ValueDrvSrcContent vDrvValue = getWritableValue(true);
    byte vDrvContentStatus = vDrvValue.getDrvContentStatus();
    if(vDrvContentStatus == 52 || vDrvContentStatus == 53) return false;
    setStatus(2);
    vDrvValue.resetContent();
    save(true);
    return true;
  }

  @Override
  public void moveFrom(ISrcNode pFrom, SrcFeatureCopyMove.IIfTargetExistBehavior pIfTargetExist, Object... pOptions) throws Exception {
    // Both the target and, when it is also a drv node, the source are checked before the generic
    // move runs, so a move fails if either side's content is shared with the master or another
    // axis.
    if(isMasterAlreadyUsed()) throw LogMgr.newException("targetUriAlreadyUsedInMasterOrOtherDrv", ILogMsg.LogType.Halt);
    StatelessSrcNode vSrcFrom = pFrom.getAspect(StatelessSrcNodeId.STATELESSSRCNODE_ASPECT_TYPE);
    if(vSrcFrom != null && vSrcFrom instanceof StatelessSrcNodeDrv){
      if(((StatelessSrcNodeDrv)vSrcFrom).isMasterAlreadyUsed()) throw LogMgr.newException("sourceUriAlsoUsedInMasterOrOtherDrv", ILogMsg.LogType.Halt);
    }
    super.moveFrom(pFrom, pIfTargetExist, pOptions);
  }

  @Override
  public IValueSrcContent<?> getDefaultContentValue(){
    // Resolved once, including this node's own override, then reused until a status change clears
    // the cache.
    if(fDefaultContentValue == null) fDefaultContentValue = getDefaultContentValue(false);
    return fDefaultContentValue;
  }

  /**
   * With pExcludeThisDrv false, the status of this axis comes from fDrvValue, or else from the
   * status byte on the reverse link named fDrvAxis; a missing link or byte counts as 51. Any
   * status other than 51 returns this node's writable value, created if needed. With true, this
   * axis is treated as 51 and only the find path and the master are considered.
   */
  protected IValueSrcContent<?> getDefaultContentValue(boolean pExcludeThisDrv){
    byte vDrvContentStatus = 51;
    if(!pExcludeThisDrv){
      if(fDrvValue != null) vDrvContentStatus = fDrvValue.getDrvContentStatus();
      else{
        ValueRevLinksNamed vRevLinks = fMasterValue.getMainRecord().getRevLinks(WspOdbTypes.REVLINKS_DRV_HASMASTER);
        if(vRevLinks == null) vDrvContentStatus = 51;
        else{
          ILink vLink = vRevLinks.getFirstLinkByName(fDrvAxis);
          if(vLink != null) {
            // The link's both-side properties hold the drv status byte of the linking drv record.
            ValueByte vByte = (ValueByte) LinkUtils.getBothSideProperties(vLink);
            vDrvContentStatus = vByte != null ?  (vByte.getPojo().byteValue()) : 51;
          }else vDrvContentStatus = 51;
        }
      }
    }
    if(vDrvContentStatus != 51){
      return getWritableValue(true);
    }else{
      if(fDefaultSrcFindPath == null) return fMasterValue;
      ValueRevLinksNamed vRevLinks = fMasterValue.getMainRecord().getRevLinks(WspOdbTypes.REVLINKS_DRV_HASMASTER);
      if(vRevLinks != null) {
        // Axes are tried in path order; the first one whose status byte is not 51 wins. Example:
        // path ["b","c"] with "b" missing and "c" at 52 returns the drv value of "c".
        for (String vDefaultAxis : fDefaultSrcFindPath) {
          ILink vLink = vRevLinks.getFirstLinkByName(vDefaultAxis);
          if(vLink != null) {
            ValueByte vByte = (ValueByte) LinkUtils.getBothSideProperties(vLink);
            if(vByte != null && vByte.getPojo().byteValue() != 51){
              // The linker is the drv record of that default axis, so its content stands in for
              // the master.
              return (ValueDrvSrcContent)vLink.getLinker().getValue();
            }
          }
        }
      }
      return fMasterValue;
    }
  }

  /**
   * Pour un Master, retrouve le statut de contenu drv qui s'applique par défaut (51 si aucun)
   */
  protected byte getDefaultDrvContentStatusFromMaster(IValueSrcContent<?> pMaster, boolean pExcludeThisDrv){
    // Same lookup order as getDefaultContentValue(boolean), but returns the status byte. Example:
    // own axis at 51 and path ["b","c"] with "c" at 54 returns 54; no reverse links at all returns
    // 51 directly.
    ValueRevLinksNamed vRevLinks = pMaster.getMainRecord().getRevLinks(WspOdbTypes.REVLINKS_DRV_HASMASTER);
    if(vRevLinks == null) return 51;
    if(!pExcludeThisDrv) {
      ILink vLink = vRevLinks.getFirstLinkByName(fDrvAxis);
      if(vLink != null) {
        ValueByte vByte = (ValueByte) LinkUtils.getBothSideProperties(vLink);
        if(vByte != null && vByte.getPojo().byteValue() != 51) return vByte.getPojo();
      }
    }
    if(fDefaultSrcFindPath != null) {
      for (String vDefaultAxis : fDefaultSrcFindPath) {
        ILink vLink = vRevLinks.getFirstLinkByName(vDefaultAxis);
        if(vLink != null) {
          ValueByte vByte = (ValueByte) LinkUtils.getBothSideProperties(vLink);
          if(vByte != null && vByte.getPojo().byteValue() != 51){
            return vByte.getPojo();
          }
        }
      }
    }
    return 51;
  }

  protected int getDefaultContentStatusFromMaster(IValueSrcContent<?> pMasterValue, boolean pExcludeThisDrv) {
    // Maps drv status to content status: 53 gives folder (2), 52 gives file (1), 54 gives -1
    // (hidden); 51 or any other byte defers to the master's own content status.
    switch (getDefaultDrvContentStatusFromMaster(pMasterValue, pExcludeThisDrv)) {
      case 53 :
        return 2;
      case 52 :
        return 1;
      case 54 :
        return -1;
      default :
        return pMasterValue.getContentStatus();
    }
  }

  /** La value sur laquelle gerer le cycleDeVie (ValueDrvSrcContent dans ce cas) */
  @Override
  public IValueLifeCycle getLifeCycleValue() {
    // Returns null rather than creating a drv record, so a node that was never written has no life
    // cycle.
    ValueDrvSrcContent vResult = getWritableValue(false);
    if(vResult == null) return null;
    return vResult.getExtension(WspOdbTypes.LIFECYCLE);
  }

  @Override
  public ValueDrvSrcContent getWritableValue(boolean pForceToCreate){
    // Once fDrvValue is set, it is kept and the links are not read again for this node instance.
    if(fDrvValue == null) {
      ValueRevLinksNamed vRevLinks = fMasterValue.getMainRecord().getRevLinks(WspOdbTypes.REVLINKS_DRV_HASMASTER);
      if(vRevLinks != null) {
        ILink vLink = vRevLinks.getFirstLinkByName(fDrvAxis);
        if(vLink != null) {
          fDrvValue = (ValueDrvSrcContent) vLink.getLinker().getValue();
        }
      }
      if(fDrvValue == null && pForceToCreate) {
        // The new drv value is built from the master record, this axis and a fresh record in the
        // master's database; it is not saved here, and save() persists it only once the record is
        // dirty.
        fDrvValue = new ValueDrvSrcContent((IRecordStruct) fMasterValue.getMainRecord(), fDrvAxis, fMasterValue.getDb().newRecord(null));
        // Binds the new record back to its value object so later reads of the record find this
        // same value.
        fDrvValue.getMainRecord().setValue(fDrvValue);
      }
    }
    return fDrvValue;
  }

  //------------------ Partie concernant le DRV, on mets tout ici en mode pseudo protected

  /** C'est fDrvValue qui est notre valueRoot (il a le lock donc, c'est lui le mutable souhaité)  */
  @Override
  public boolean isCompositeValue() {
    return true;
  }

  @Override
  public void fillField(IFieldsCollector pFieldsToCollect, String pDataKey) throws Exception {
    // Data keys are compared by reference, so only the SrcFeatureDrv constants themselves match;
    // any other key goes to the parent.
    if(pDataKey == SrcFeatureDrv.DATAKEY_DRV_STATE){
      pFieldsToCollect.setData(pDataKey, getDrvState(false));
    }else if(pDataKey == SrcFeatureDrv.DATAKEY_DRV_STATE_FORCED){
      pFieldsToCollect.setData(pDataKey, getDrvState(true));
    }else if(pDataKey == SrcFeatureDrv.DATAKEY_DRV_AXISDEFAULTCONTENT){
      pFieldsToCollect.setData(pDataKey, getDefaultContentAxis());
    }else super.fillField(pFieldsToCollect, pDataKey);
  }

  public SrcFeatureDrv.DrvState getDrvState(boolean pForceToCompute) throws Exception {
    if(pForceToCompute) return getDrvState(-1);
    else{
      IWspSrc.WspNodeType vWspNodeType = WspSrcUtil.getWspNodeType(getSrcUri());
      // Nodes other than wsp and space roots scan at most 4 children for folder aggregation. Those
      // roots use 0, which returns a notComputed state without listing children.
      int vMaxAggregationChildren = vWspNodeType != IWspSrc.WspNodeType.wsp && vWspNodeType != IWspSrc.WspNodeType.space ? 4 : 0;
      return getDrvState(vMaxAggregationChildren);
    }
  }

  public String getDefaultContentAxis() throws Exception{
    // Stays empty when there is no find path, no reverse links, or no default axis whose status
    // differs from 51.
    String vAxis = "";
    if(fDefaultSrcFindPath != null) {
      ValueRevLinksNamed vRevLinks = fMasterValue.getMainRecord().getRevLinks(WspOdbTypes.REVLINKS_DRV_HASMASTER);
      if(vRevLinks != null) {
        for (String vDefaultAxis : fDefaultSrcFindPath) {
          ILink vLink = vRevLinks.getFirstLinkByName(vDefaultAxis);
          if(vLink != null) {
            ValueByte vByte = (ValueByte) LinkUtils.getBothSideProperties(vLink);
            if(vByte != null && vByte.getPojo().byteValue() != 51){
              vAxis = vDefaultAxis;
              break;
            }
          }
        }
      }
    }
    return vAxis;
  }

  /** Le calcul par défaut regarde les contenus. Cette version permet de "surcharger" */
  public SrcFeatureDrv.DrvState getDrvState(int pMaxAggregationChildren) throws Exception {
    ValueDrvSrcContent vWritable = getWritableValue(false);
    byte vDrvContentSt = vWritable != null ? vWritable.getDrvContentStatus() : 51;
    switch (vDrvContentSt) {
      case 51 :    {// Pas overridé
        // Not overridden: the default is resolved without this drv; a folder default is aggregated
        // from its children, otherwise the stored done snapshots decide.
        int vDefaultSt = getDefaultContentStatusFromMaster(getMasterValue(), true);
        if(vDefaultSt == 2) return getDrvStateForFolder(pMaxAggregationChildren, vDefaultSt);
        if(vWritable != null){
          ValueBlob vDrvDoneContent = vWritable.getDrvDoneContent();
          if(vDrvDoneContent == null) return SrcFeatureDrv.DrvState.notOverriden;
          // "Dirty" means either the drv blob or the default blob changed since markOverrideDone
          // stored its snapshots.
          if(!ValueBlob.isBlobsEquals( vDrvDoneContent, vWritable.getContent())) return SrcFeatureDrv.DrvState.notOverridenDirty;
          ValueBlob vDrvDoneDefault = vWritable.getDrvDoneDefaultContent();
          IValueSrcContent<?> vDefaultValue = getDefaultContentValue(true);
          if(!ValueBlob.isBlobsEquals(vDrvDoneDefault, vDefaultValue.getContent())) return SrcFeatureDrv.DrvState.notOverridenDirty;
          return SrcFeatureDrv.DrvState.notOverridenDone;
        }else return SrcFeatureDrv.DrvState.notOverriden;
      }
      case 52 :    {// Valeur "ecrasee" ou "creee"
        IValueSrcContent<?> vDefaultValue = getDefaultContentValue(true);
        // A negative default status means there is nothing underneath, so the override counts as a
        // creation; otherwise it overrides existing content. vWritable is non-null here because
        // status 52 was read from it.
        if(vDefaultValue.getContentStatus() < 0){
          ValueBlob vDrvDoneContent = vWritable.getDrvDoneContent();
          if(vDrvDoneContent == null) return SrcFeatureDrv.DrvState.createdNew;
          if(!ValueBlob.isBlobsEquals( vDrvDoneContent, vWritable.getContent())) return SrcFeatureDrv.DrvState.createdDirty;
          ValueBlob vDrvDoneDefault = vWritable.getDrvDoneDefaultContent();
          if(!ValueBlob.isBlobsEquals(vDrvDoneDefault, vDefaultValue.getContent())) return SrcFeatureDrv.DrvState.createdDirty;
          return SrcFeatureDrv.DrvState.createdDone;
        }else{
          ValueBlob vDrvDoneContent = vWritable.getDrvDoneContent();
          if(vDrvDoneContent == null) return SrcFeatureDrv.DrvState.overridenNew;
          if(!ValueBlob.isBlobsEquals( vDrvDoneContent, vWritable.getContent())) return SrcFeatureDrv.DrvState.overridenDirty;
          ValueBlob vDrvDoneDefault = vWritable.getDrvDoneDefaultContent();
          if(!ValueBlob.isBlobsEquals(vDrvDoneDefault, vDefaultValue.getContent())) return SrcFeatureDrv.DrvState.overridenDirty;
          return SrcFeatureDrv.DrvState.overridenDone;
        }
      }
      case 54 :    {// Contenu supprimé
        return SrcFeatureDrv.DrvState.erased;
      }
      case 53 :    {// Valeur "ecrasee" ou "creee" d'un dossier
        // A folder override over anything but a file default is aggregated from the children; over
        // a file default it is reported as overridenNew.
        int vDefaultSt = getDefaultContentStatusFromMaster(getMasterValue(), true);
        if(vDefaultSt != 1) return getDrvStateForFolder(pMaxAggregationChildren, vDefaultSt);
        return SrcFeatureDrv.DrvState.overridenNew;
      }
      default :
        // Status bytes other than 51 to 54 are rejected.
        throw new ScException("DrvContentStatus unknown : "+vDrvContentSt );
    }
  }

  /**
   * Determine l'état d'un drv sur les contenus des enfants
   * @param pMaxAggregationChildren nombre max d'enfants à regarder -1 pour tous
   * @param pDefaultSt état du contenu par défaut (pour si on sort sans trouver les états voulus)
   */
  protected SrcFeatureDrv.DrvState getDrvStateForFolder(int pMaxAggregationChildren, int pDefaultSt) throws Exception {
    // A limit of 0 skips listing: -1 or less as default status means nothing underneath, hence
    // createdNotComputed.
    if (pMaxAggregationChildren == 0) return pDefaultSt <= -1 ? SrcFeatureDrv.DrvState.createdNotComputed : SrcFeatureDrv.DrvState.notComputed;
    List<ISrcNode> vChildren = new ArrayList<>();
    if (pMaxAggregationChildren < 0) listChildrenNodes(vChildren);
    else{
      try {
        // The filter list collects children into vChildren and throws STOP_APPEND_LIST once the
        // limit is reached. With a limit of 4, a fifth child ends the scan and the folder is
        // reported as not computed.
        listChildrenNodes(new ListFilterBase<ISrcNode>() {
          @Override
          public boolean add(ISrcNode pEntry) {
            if (vChildren.size() >= pMaxAggregationChildren) throw STOP_APPEND_LIST;
            vChildren.add(pEntry);
            return false;
          }
        });
      } catch (ListFilterBase.StopAppendListException e) {
        return pDefaultSt <= -1 ? SrcFeatureDrv.DrvState.createdNotComputed : SrcFeatureDrv.DrvState.notComputed;
      }
    }
    // Starts at notOverriden and keeps the child state with the highest aggregation weight;
    // children are evaluated with -1, so sub-folders are scanned fully.
    SrcFeatureDrv.DrvState vResult = SrcFeatureDrv.DrvState.notOverriden;
    for (ISrcNode vSrcNode : vChildren) {
      SrcFeatureDrv.DrvState vState = ((StatelessSrcNodeDrv) vSrcNode).getDrvState(-1);
      if(vState == SrcFeatureDrv.DrvState.notComputed || vState == SrcFeatureDrv.DrvState.createdNotComputed) {
        return pDefaultSt <= -1 ? SrcFeatureDrv.DrvState.createdNotComputed : SrcFeatureDrv.DrvState.notComputed;  // pas d'agrégation si on n'a pas tous les calculs
      }
      else if(vState.getAggregationWeight() > vResult.getAggregationWeight()) vResult = vState;
    }
    return vResult;
  }

  /** Suppression d'un override du drv */
  public boolean deleteOverridenContent(Object ... pOptions) throws Exception {
    // Only a plain override (52) is reverted; folder overrides (53), erasures (54) and
    // non-overridden nodes return false unchanged.
    ValueDrvSrcContent vWritable = getWritableValue(false);
    byte vDrvContentSt = vWritable != null ? vWritable.getDrvContentStatus() : 51;
    if (vDrvContentSt == 52) { // 52 ==> "override"
      vWritable.setDrvContentStatus((byte)51);
      save(true);
      // Cleared after saving so the next read resolves the default again, now without this
      // override.
      fDefaultContentValue = null;
      return true;
    }
    return false;
  }

  /** Passe la feuille overridée en état done */
  public SrcFeatureDrv.DrvState markOverrideDone(Object ... pOptions) throws Exception {
    // A limit of 0 makes folders come back as notComputed (createdNotComputed without default
    // content) without scanning. They are then marked recursively, keeping the heaviest child state.
    SrcFeatureDrv.DrvState vDrvState = getDrvState(0);
    if(vDrvState == SrcFeatureDrv.DrvState.notComputed || vDrvState == SrcFeatureDrv.DrvState.createdNotComputed){ // Un dossier
      List<ISrcNode> vChildren = listChildrenNodes(null);
      vDrvState = SrcFeatureDrv.DrvState.overridenDone; // par défaut ...
      for(ISrcNode vSrcNode : vChildren) {
        SrcFeatureDrv.DrvState vNewDrvState = ((StatelessSrcNodeDrv) vSrcNode).markOverrideDone(pOptions);
        if(vNewDrvState.getAggregationWeight() > vDrvState.getAggregationWeight()) vDrvState = vNewDrvState;
      }
    }else if(vDrvState == SrcFeatureDrv.DrvState.notOverriden
        || vDrvState == SrcFeatureDrv.DrvState.notOverridenDirty
        || vDrvState == SrcFeatureDrv.DrvState.overridenDirty   || vDrvState == SrcFeatureDrv.DrvState.overridenNew
        || vDrvState ==SrcFeatureDrv.DrvState.createdDirty      || vDrvState == SrcFeatureDrv.DrvState.createdNew
        ){// une feuille
      // Records the thread user's account (empty without a user), the current time, and snapshots
      // of the current and default blobs; getDrvState then reports this leaf as done until either
      // blob changes. save(false) leaves last-modified data unchanged.
      ValueDrvSrcContent vWritable = getWritableValue(true);
      IValueSrcContent vDefaultContent = getDefaultContentValue(true);
      IUser vUser = ThreadUser.getUser();
      vWritable.setDrvDoneBy(vUser != null ? vUser.getAccount() : "");
      vWritable.setDrvDoneDate(System.currentTimeMillis());
      vWritable.setDrvDoneContent(vWritable.getContent(), vDefaultContent != null ? vDefaultContent.getContent() : null);
      save(false);
      vDrvState = SrcFeatureDrv.DrvState.overridenDone;
    }
    return vDrvState;
  }

  @Override
  public void keepRecordsInTransaction() {
    super.keepRecordsInTransaction();
    // The drv record is kept in the transaction along with the master records, but only if it
    // already exists; none is created here.
    ValueDrvSrcContent vDrv = getWritableValue(false);
    if(vDrv != null){
      vDrv.getDb().keepRecordInTransaction(vDrv.getMainRecord());
    }
  }

  @Override
  protected void setStatus(int pStatus) throws Exception {
    // Content status may change, so the cached default value is dropped. A positive status forces
    // the parent to folder (2), recursively up the chain.
    fDefaultContentValue = null;
    if(pStatus > 0) {
      StatelessSrcNode vParent = (StatelessSrcNode) getNodeLnkParent();
      if(vParent != null) vParent.setStatus(2);
    }
    ValueDrvSrcContent vSrc = getWritableValue(true);
    // Writes the status when the drv value is still at 51 or holds a different status, and skips a
    // redundant write otherwise.
    if(vSrc.getDrvContentStatus() == 51 || vSrc.getContentStatus() != pStatus) vSrc.setContentStatus(pStatus);
  }
  @Override
  protected void save(boolean pUpdateLastModifAndUser) {
    // on le sauve seulement s'il a des modifications
    if(fDrvValue != null && fDrvValue.getMainRecord().isDirty()){ // On ne sauve que les Drv qui ont été initialisés
      IDatabase vDb = fDrvValue.getDb();
      vDb.begin();
      try {
        saveMaster();
        onBeforeSave(fDrvValue, pUpdateLastModifAndUser);
        vDb.save(fDrvValue.getMainRecord());
      } catch (Exception e) {
        vDb.rollback();
        throw TunneledException.wrap(e);
      }
      vDb.commit();
      // Retained objects are cleared only after a successful commit of the drv record.
      vDb.getRetainedObjects().clear(); //hack , il faut voir si utile...
    }else saveMaster();
  }

  @Override
  protected StatelessSrcNodeDrv createNode(IValueSrcContent<?> pMaster) {
    // Children share this node's axis and find path, so the whole subtree resolves overrides the
    // same way.
    return StatelessSrcNodeDrv.getOrCreateDrv(pMaster, fDrvAxis, fDefaultSrcFindPath);
  }

  @Override
  protected IValueSrcContent createNullValue() {
    // Drv nodes get their values from the master and getWritableValue, so this factory is rejected
    // outright.
    throw new ScException("This method should never be called in StatelessSrcNodeDrv");
  }

}
