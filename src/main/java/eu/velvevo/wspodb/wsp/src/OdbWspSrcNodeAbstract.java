/*
 * Exposes workspace content stored in an OrientDB database through the SRC node API: each node is
 * identified by a URI and hands reads, children and fields to a stateless node that subclasses
 * supply through getStatelessNode. getAspect answers most feature requests with the node itself
 * and the rest with inner wrappers or the stateless node. Writes (field sessions, item links,
 * roles, life cycle) run in the thread's database through optimistic-update blocks and explicit
 * begin/commit. Ids are mapped to URIs through the "ScIdIndex" manager, and special content
 * (snapshots, annotations, external, trashed or history items) gets virtual URIs that
 * createWspSrcNode parses back into the matching node class.
 */
package eu.velvevo.wspodb.wsp.src;

import com.orientechnologies.orient.core.id.ORID;
import com.velvevo.src.ISrcContent;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.aspect.SrcAspectDef;
import com.velvevo.src.feature.alternateurl.SrcFeatureAlternateUrl;
import com.velvevo.src.feature.copymove.ICopyMoveAspect;
import com.velvevo.src.feature.fields.IFieldsCollector;
import com.velvevo.src.feature.fields.IFieldsProviderAspect;
import com.velvevo.src.feature.fields.IFieldsUpdaterAspect;
import com.velvevo.src.feature.ids.IFindContentByIdAspect;
import com.velvevo.src.feature.ids.IFindNodeByIdAspect;
import com.velvevo.src.feature.ids.IFindUriByIdAspect;
import com.velvevo.src.feature.ids.IIdAspect;
import com.velvevo.src.feature.ids.SrcFeatureIds;
import com.velvevo.src.feature.lifecycle.ILifeCycleAspect;
import com.velvevo.src.feature.roles.SrcFeatureRoles;
import com.velvevo.src.feature.tasks.ISrcTask;
import com.velvevo.src.feature.tasks.ISrcTaskHandler;
import com.velvevo.src.feature.tasks.ISrcTaskMgr;
import com.velvevo.src.helpers.base.SrcNodeBase;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.security.IUserRoles;
import eu.velvevo.commons.security.RolesSet;
import eu.velvevo.commons.user.IRolesSpecifier;
import eu.velvevo.commons.util.collections.IteratorWrapperBase;
import eu.velvevo.commons.util.lang.TunneledException;
import eu.velvevo.orient.IDatabase;
import eu.velvevo.orient.manager.index.IIndexMonoDbMgr;
import eu.velvevo.orient.recordstruct.lib.link.ValueLinkProps;
import eu.velvevo.orient.recordstruct.link.ILink;
import eu.velvevo.orient.recordstruct.link.IValueRevLinks;
import eu.velvevo.orient.recordstruct.types.TypesPrimitives;
import eu.velvevo.orient.utils.OptimisticUpdateAbstract;
import eu.velvevo.wsp.item.IItem;
import eu.velvevo.wsp.item.IItemAttr;
import eu.velvevo.wsp.item.IItemDataKeys;
import eu.velvevo.wspodb.config.WspOdbTypes;
import eu.velvevo.wspodb.stateless.act.StatelessSrcAnnot;
import eu.velvevo.wspodb.stateless.src.StatelessSrcNode;
import eu.velvevo.wspodb.stateless.src.StatelessSrcNodeId;
import eu.velvevo.wspodb.struct.IValueSrcContent;
import eu.velvevo.wspodb.struct.lib.ValueItemLinks;
import eu.velvevo.wspodb.wsp.OdbWspDefinition;
import eu.velvevo.wspodb.wsp.act.OdbWspSrcAnnot;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * Classe mère commune à l'implémentation Orient de l'api SRC.
 */
public abstract class OdbWspSrcNodeAbstract extends SrcNodeBase implements IFindContentByIdAspect, IFindNodeByIdAspect, IFindUriByIdAspect, IIdAspect, IFieldsProviderAspect, IFieldsUpdaterAspect, ICopyMoveAspect, IUserRoles, ISrcTaskHandler {

  //Préfixe des URI virtuelles du wsp (URI n'existant pas réellement dans le wsp, mais servant à désigner des ressources particulières) :
  protected static final String PREFIXURI_EXTITEM = "/~ext/";
  /**
   * The history prefix and the trash prefix differ right after "history" ('/' versus '~'), so
   * neither is a prefix of the other and createWspSrcNode can test them in any order.
   */
  protected static final String PREFIXURI_HISTORYITEM = "/~history/";
  protected static final String PREFIXURI_TRASHNODES = "/~history~trash/";
  protected static final String PREFIXURI_ANNOT = "/~annot/";

  /**
   * Lets callers get back this concrete node from any ISrcNode through getAspect.
   */
  public static final ISrcAspectDef<OdbWspSrcNodeAbstract> ODBWSPSRCNODE_ASPECT_TYPE = new SrcAspectDef<>(OdbWspSrcNodeAbstract.class);
  
  /**
   * Shared workspace context: database driver, root rid, pending field sessions, task manager and
   * change dispatch.
   */
  protected final OdbWspDefinition fWspDefinition;
  
  /**
   * fUri is the inherited field that every URI operation here builds on; "" stands for the
   * workspace root, as findUriById uses it.
   */
  public OdbWspSrcNodeAbstract(OdbWspDefinition pWspDefinition, String pUri) {
    fUri = pUri;
    fWspDefinition = pWspDefinition;
  }

  /**
   * Aspects this class implements return the node itself; file path, stateless node and roles come
   * from the stateless node, the task manager is the workspace definition, and unknown types fall
   * back to the base class. RolesSpecifier and LifeCycle are new objects on each call, so their
   * cached state is not shared between callers.
   */
  @Override
  public <T> T getAspect(ISrcAspectDef<T> pDefinition) throws Exception {
    if (pDefinition == IIdAspect.TYPE) {
      return (T) this;
    } else if (pDefinition == SrcFeatureRoles.USERROLES_ASPECT) {
      return (T) this;
    } else if (pDefinition == IFindContentByIdAspect.TYPE) {
      return (T) this;
    } else if (pDefinition == IFindNodeByIdAspect.TYPE){
      return (T) this;
    } else if (pDefinition == IFindUriByIdAspect.TYPE){
      return (T) this;
    } else if (pDefinition == ICopyMoveAspect.TYPE){
      return (T) this;
    } else if (pDefinition == IFieldsProviderAspect.TYPE){
      return (T) this;
    } else if (pDefinition == IFieldsUpdaterAspect.TYPE){
      return (T) this;
    } else if (pDefinition == SrcFeatureAlternateUrl.FILEPATH_ASPECT_TYPE) {
      return (T) getStatelessNode().getFilePathContent();
    } else if (pDefinition == StatelessSrcNode.STATELESSSRCNODE_ASPECT_TYPE) {
      return (T) getStatelessNode();
    } else if (pDefinition == OdbWspSrcNodeAbstract.ODBWSPSRCNODE_ASPECT_TYPE) {
      return (T) this;
    } else if (pDefinition == SrcFeatureRoles.ROLESSPECIFIER_ASPECT) {
      return (T) new RolesSpecifier(getStatelessNode().getAspect(SrcFeatureRoles.ROLESSPECIFIER_ASPECT));
    } else if(pDefinition==ILifeCycleAspect.TYPE) {
      return (T) new LifeCycle();
    } else if(pDefinition==ISrcTaskMgr.TYPE) {
      return (T) fWspDefinition;
    } else if(pDefinition==ISrcTaskHandler.TYPE) {
      return (T) this;
    }
    return super.getAspect(pDefinition);
  }

  @Override
  public ISrcNode findNodeByUri(String pUri) throws Exception {
    return createWspSrcNode(pUri);
  }
  
  @Override
  public ISrcNode findNodeChild(String pChildName) throws Exception {
    String vUri = fUri+ "/"+pChildName;
    return createWspSrcNode(vUri);
  }

  @Override
  public List<ISrcNode> listChildrenNodes(List<ISrcNode> pListToAppend) throws Exception {
    List vList = listChildrenNames(new ArrayList(), 0);
    for (int i = 0; i < vList.size(); i++) {
      vList.set(i, findNodeChild((String)vList.get(i)));
    }
    if (pListToAppend == null) return vList;
    pListToAppend.addAll(vList);
    return pListToAppend;
  }


  @Override
  public ISrcContent findContentByUri(String pUri) throws Exception {
    return createWspSrcNode(pUri);
  }

  @Override
  public long getContentSize() throws Exception {
    return getStatelessNode().getContentSize();
  }

  @Override
  public int getContentStatus() throws Exception {
    return getStatelessNode().getContentStatus();
  }

  @Override
  public long getLastModif() throws Exception {
    return getStatelessNode().getLastModif();
  }
  
  @Override
  public long getTreeLastModif() throws Exception {
    return getStatelessNode().getTreeLastModif();
  }
  
  @Override
  public List<String> listChildrenNames(List<String> pListToAppend, int pStatusChildren) throws Exception {
    return getStatelessNode().listChildrenNames(pListToAppend, pStatusChildren);
  }

  @Override
  public InputStream newInputStream(boolean pEnsureBuffered) throws Exception {
    return getStatelessNode().newInputStream(pEnsureBuffered);
  }
  
  @Override
  public String getSrcId(boolean pCreateIfNone) throws Exception {
    if (!pCreateIfNone) {
      StatelessSrcNode vStatelessSrcNode = getStatelessNode();
      return vStatelessSrcNode instanceof StatelessSrcNodeId ? ((StatelessSrcNodeId)vStatelessSrcNode).getSrcId(pCreateIfNone) : null;
    }
    IDatabase vDb = fWspDefinition.getDbDriver().getThreadLocalDatabase();
    String vId = new OptimisticUpdateAbstract<String>(vDb) {

      @Override
      protected String execute() throws Exception {
        StatelessSrcNode vStatelessSrcNode = getStatelessNode();
        return vStatelessSrcNode instanceof StatelessSrcNodeId ?((StatelessSrcNodeId) vStatelessSrcNode).getSrcId(pCreateIfNone) : null;
      }
    }.call();
    return vId;
  }
  
  
  @Override
  public ISrcContent findContentById(String pSrcId) throws Exception {
    return findNodeById(pSrcId);
  }
  
  @Override
  public ISrcNode findNodeById(String pSrcId) throws Exception {
    String vUri = findUriById(pSrcId);
    return vUri == null ? null : createWspSrcNode(vUri);
  }

  @Override
  public String findUriById(String pSrcId) throws Exception {
    StatelessSrcNode vSrcNode = getStatelessNodeFromScId(SrcFeatureIds.extractIdValueFromSrcId(pSrcId));
    if(vSrcNode.getMasterValue().getExtension(WspOdbTypes.SNAPSHOT)!=null) {
      return buildSpecialSrcUriSnapshot(vSrcNode.getMasterValue());
    } else if(vSrcNode instanceof StatelessSrcAnnot) {
      return buildSpecialSrcUriAnnot(vSrcNode.getMasterValue());
    } else {
      StatelessSrcNode vWspNode = (StatelessSrcNode)vSrcNode.findNodeByUri("");
      ORID vWspRid = vWspNode.getRid();
      if (vWspRid == null) {
        return null;
      } else if (vWspRid.equals(fWspDefinition.getRootRid())) { //on vérifie que l'on ne sort pas du wsp
        return vSrcNode.getSrcUri();
      } else {
        // Content from another workspace is exposed under the external-item prefix only when the
        // definition allows it. Otherwise no URI is returned.
        if (fWspDefinition.isExternalItemsAllowed()) {
          return buildSpecialSrcUriExtItem(vSrcNode.getMasterValue());
        } else {
          return null;
        }
      }
    }
  }
  
  @Override
  public void startUpdateFields() throws Exception {
    IDatabase vDb = fWspDefinition.getDbDriver().getThreadLocalDatabase();
    vDb.begin();
    new OptimisticUpdateAbstract<Void>(vDb) {
      @Override
      protected Void execute() throws Exception {
        fWspDefinition.endPendingSession(OdbWspSrcNodeAbstract.this);
        fWspDefinition.startPendingSession(OdbWspSrcNodeAbstract.this, getStatelessNode());
        return null;
      }
    }.call();
  }

  @Override
  public void endUpdateFields() throws Exception {
    IDatabase vDb = fWspDefinition.getDbDriver().getThreadLocalDatabase();
    new OptimisticUpdateAbstract<Void>(vDb) {
      @Override
      protected Void execute() throws Exception {
        if(fWspDefinition.endPendingSession(OdbWspSrcNodeAbstract.this) == null) {
          LogMgr.publishTrace("endUpdateFields() called without session started.");
        }
        return null;
      }
    }.call();
    vDb.commit();
  }

  @Override
  public boolean cancelUpdateFields() {
    if(fWspDefinition.endPendingSession(OdbWspSrcNodeAbstract.this) == null) {
      LogMgr.publishTrace("cancelUpdateFields() called without session started.");
    }
    fWspDefinition.getDbDriver().getThreadLocalDatabase().rollback();
    return true;
  }

  @Override
  public void updateField(final String pDataKey, final Object pValue) throws Exception {
    if(pDataKey==IItemDataKeys.DATAKEY_ITEMOBJECT) {
      final IItem vItem = (IItem)pValue;
      IDatabase vDb = fWspDefinition.getDbDriver().getThreadLocalDatabase();
      new OptimisticUpdateAbstract<Void>(vDb) {
        @Override
        protected Void execute() throws Exception {
          StatelessSrcNode vStatelessSrcNode = getStatelessNode();
          //On liste tous les Ids identifié pour la maj
          ArrayList<String> vNewList = null;
          if(vItem.countAttrs()>0) {
            Iterator<IItemAttr> vIt = vItem.getAttrs();
            while(vIt.hasNext()) {
              IItemAttr vAttr = vIt.next();
              if(vAttr.getAttrType()=="Ref") {
                String vRefUri = vAttr.getRefUri();
                if(SrcFeatureIds.isSrcId(vRefUri)) {
                  if(vNewList==null) {
                    vNewList = new ArrayList<>();
                  }
                  if(!vNewList.contains(vRefUri)) {
                    vNewList.add(vRefUri);
                  }
                }
              }
            }
            if(vNewList!=null) {
              Collections.sort(vNewList);
            }
          }
          // No id references at all: the whole links extension is removed instead of being left
          // empty.
          if(vNewList==null||vNewList.size()==0) {
            vStatelessSrcNode.getWritableValue(true).deleteExtension(WspOdbTypes.ITEM_LINKS);
          }else {
            //On applique une mise à jour incrémentielle sur la liste existante
            ValueItemLinks vItemLinks = vStatelessSrcNode.getWritableValue(true).getOrCreateExtension(WspOdbTypes.ITEM_LINKS);
            // Sorted merge: the stored links are walked in step with the new refs, which relies on
            // them being in the same ascending order, as this method writes them. Example: stored
            // [a,c,d], new [b,d]: at 0, a<b and b is not stored further on, so a is replaced by b;
            // at 1, c<d and d sits at 2, so c is removed; result [b,d].
            int vIdx = 0;
            IIndexMonoDbMgr<String, ORID> vScIdIndex = fWspDefinition.getDbDriver().getThreadLocalDatabase().getManager("ScIdIndex");
            for(;vIdx<vNewList.size();vIdx++) {
              // Past the end of the stored links there is no old ref, and the new ref is appended
              // in the last branch.
              String vNextOldLocalRef = vIdx<vItemLinks.size() ? (String) vItemLinks.get(vIdx).getLinkProperties().getPojo() : null;
              String vNewLocalRef = vNewList.get(vIdx);
              if(vNextOldLocalRef!=null) {
                // Equal refs keep the stored link untouched, so its record is not rewritten.
                if(!vNewLocalRef.equals(vNextOldLocalRef)) {
                  if(vNextOldLocalRef.compareTo(vNewLocalRef)<0) {
                    //On itére pour recaler une réf existante
                    int vOldIdx = vItemLinks.indexOfLocalRef(vNewLocalRef, vIdx); //On va un peu plus loin, si trouvé, on recale avec suppression
                    if(vOldIdx<0) {
                      ORID vTarget = vScIdIndex.get(SrcFeatureIds.extractIdValueFromSrcId(vNewLocalRef));
                      // The old link is dropped and the index stepped back, so the same new ref is
                      // compared again with the next stored link.
                      if(vTarget==null || !vTarget.isValid()) {
                        vItemLinks.remove(vIdx--);
                      }else {
                        ValueLinkProps vNewLink = WspOdbTypes.LINK_ITEMLINK.toValue(vTarget, vItemLinks);
                        vNewLink.setLinkProperties(TypesPrimitives.STRING.toValue(vNewLocalRef, vNewLink));
                        vItemLinks.set(vIdx, vNewLink);
                      }
                    }else {
                      // Removes vOldIdx - vIdx links at vIdx, sliding the match down to vIdx.
                      for(;vOldIdx>vIdx;vOldIdx--) {
                        vItemLinks.remove(vIdx);
                      }
                    }
                  }else {
                    //On insert une nouvelle référence
                    ORID vTarget = vScIdIndex.get(SrcFeatureIds.extractIdValueFromSrcId(vNewLocalRef));
                    if(vTarget!=null && vTarget.isValid()) {
                      ValueLinkProps vNewLink = WspOdbTypes.LINK_ITEMLINK.toValue(vTarget, vItemLinks);
                      vNewLink.setLinkProperties(TypesPrimitives.STRING.toValue(vNewLocalRef, vNewLink));
                      // The old ref sorts after the new one, so the new link is inserted before
                      // it. A ref whose target is unknown or invalid is skipped: dropped from the
                      // new list, the index stays in place for the next comparison.
                      vItemLinks.add(vIdx, vNewLink);
                    }else {
                      vNewList.remove(vIdx--);
                    }
                  }
                }
              }else {
                ORID vTarget = vScIdIndex.get(SrcFeatureIds.extractIdValueFromSrcId(vNewLocalRef));
                if(vTarget!=null && vTarget.isValid()) {
                  ValueLinkProps vNewLink = WspOdbTypes.LINK_ITEMLINK.toValue(vTarget, vItemLinks);
                  vNewLink.setLinkProperties(TypesPrimitives.STRING.toValue(vNewLocalRef, vNewLink));
                  vItemLinks.add(vNewLink);
                }
              }
            }
            // Stored links beyond the merged range were not matched by any new ref and are removed
            // from the end.
            while(vIdx<vItemLinks.size()) {
              vItemLinks.remove(vItemLinks.size()-1);
            }
          }
          // Persists the extension changes made above on the writable value.
          vStatelessSrcNode.saveExtensions(false);
          return null;
        }
      }.call();
      
    }
  }
  
    
  
  
  @Override
  public void fillFields(IFieldsCollector pFieldsToCollect) throws Exception {
    // On cache la node stateless pour recherches suivantes
    StatelessSrcNode vStatelessNode = null;  
    pFieldsToCollect.startIterate();
    for (String vKeyData = pFieldsToCollect.nextUnfilledDataKey(); vKeyData != null; vKeyData = pFieldsToCollect.nextUnfilledDataKey()) {
      vStatelessNode = fillField(pFieldsToCollect, vKeyData, vStatelessNode);
    }
  }

  /**
   * Keys the definition does not place in the stateless node are left unfilled here; subclasses
   * can override this to fill them and must return the (possibly loaded) stateless node for reuse.
   */
  protected StatelessSrcNode fillField(IFieldsCollector pFieldsToCollect, String pDataKey, StatelessSrcNode pStatelessNode) throws Exception {
    if (fWspDefinition.isFieldInStateless(pDataKey)) {
      if (pStatelessNode == null)
        pStatelessNode = getStatelessNode();
      pStatelessNode.fillField(pFieldsToCollect, pDataKey);
    }
    return pStatelessNode;
  }
  
  @Override
  public RolesSet overrideRoles(RolesSet pSetToUpdate) throws Exception {
    return SrcFeatureRoles.overrideRoles(getStatelessNode(), pSetToUpdate);
  }
  
  @Override
  public RolesSet getInheritedRoles() throws Exception {
    return SrcFeatureRoles.getInheritedRoles(getStatelessNode());
  }

  /**
   * Assumes the stateless node is a StatelessSrcNodeId; checked exceptions are rethrown unchecked
   * because the interface declares none.
   */
  @Override
  public int countTasks(Object...pOptions) {
    try {
      return ((StatelessSrcNodeId)getStatelessNode()).countTasks(pOptions);
    } catch(Exception e) {
      throw TunneledException.wrap(e);
    }
  }

  /**
   * Each task from the stateless node is wrapped on the fly as an OdbWspSrcAnnot bound to this
   * workspace; a null iterator is passed through as null.
   */
  @Override
  public Iterator<ISrcTask> scanTasks(Object...pOptions) {
    try {
      Iterator<ISrcTask> vIt = ((StatelessSrcNodeId)getStatelessNode()).scanTasks(pOptions);
      if(vIt==null) {
        return null;
      }else {
        return new IteratorWrapperBase<ISrcTask>(vIt) {
          @Override
          public ISrcTask next() {
            return new OdbWspSrcAnnot(fWspDefinition, (StatelessSrcAnnot)fSub.next());
          }
        };
      }
    } catch(Exception e) {
      throw TunneledException.wrap(e);
    }
  }
  

  /**
   * One recorded setAllowedRoles or setDeniedRoles call, with fDeny telling which, kept so it can
   * be replayed.
   */
  protected static class RolesSpec {
    protected String fUser;
    protected boolean fDeny;
    protected Collection<String> fRoles;
    public RolesSpec(String pUser, boolean pDeny, Collection<String> pRoles) {
      fUser=pUser;
      fDeny=pDeny;
      fRoles=pRoles;
    }
  }

  /**
   * Wraps the stateless node's roles specifier, loading it on first use; setters apply to the
   * wrapped object at once and also record the call, so it can be replayed if the wrapped object
   * has been dropped.
   */
  protected class RolesSpecifier implements IRolesSpecifier {
    protected IRolesSpecifier fSubRolesSpecifier;
    protected List<RolesSpec> fRolesToSet;
    public RolesSpecifier(IRolesSpecifier pSubRolesSpecifier) {
      fSubRolesSpecifier=pSubRolesSpecifier;
    }
    @Override
    public Collection<String> getAllowedRoles(String pUser) {
      if (fSubRolesSpecifier==null) loadSub();
      return fSubRolesSpecifier.getAllowedRoles(pUser);
    }
    @Override
    public Collection<String> getDeclaredUsers() {
      if (fSubRolesSpecifier==null) loadSub();
      return fSubRolesSpecifier.getDeclaredUsers();
    }
    @Override
    public Collection<String> getDeniedRoles(String pUser) {
      if (fSubRolesSpecifier==null) loadSub();
      return fSubRolesSpecifier.getDeniedRoles(pUser);
    }
    @Override
    public void saveRolesSpecif() {
      IDatabase vDb = fWspDefinition.getDbDriver().getThreadLocalDatabase();
      vDb.begin();
      try {
        new OptimisticUpdateAbstract<Void>(vDb) {
          @Override
          protected Void execute() throws Exception {
            if (fSubRolesSpecifier==null) {
              fSubRolesSpecifier=getStatelessNode().getAspect(SrcFeatureRoles.ROLESSPECIFIER_ASPECT);
              if (fRolesToSet!=null) {
                for (RolesSpec vRoleSpec : fRolesToSet) {
                  if (vRoleSpec.fDeny) {
                    fSubRolesSpecifier.setDeniedRoles(vRoleSpec.fUser, vRoleSpec.fRoles);
                  }
                  else {
                    fSubRolesSpecifier.setAllowedRoles(vRoleSpec.fUser, vRoleSpec.fRoles);
                  }
                }
              }
            }
            fSubRolesSpecifier.saveRolesSpecif();
            // Dropping the wrapped specifier makes its next use reload current state.
            fSubRolesSpecifier=null;
            return null;
          }
        }.call();
      }
      catch(Exception e) {
        vDb.rollback();
        throw TunneledException.wrap(e);
      }
      vDb.commit();
      vDb.getRetainedObjects().clear();

    }
    @Override
    public void setAllowedRoles(String pUser, Collection<String> pRoles) {
      if (fSubRolesSpecifier==null) loadSub();
      fSubRolesSpecifier.setAllowedRoles(pUser, pRoles);
      if (fRolesToSet==null) {
        fRolesToSet=new ArrayList<OdbWspSrcNodeAbstract.RolesSpec>();
      }
      fRolesToSet.add(new RolesSpec(pUser, false, pRoles));
    }
    @Override
    public void setDeniedRoles(String pUser, Collection<String> pRoles) {
      if (fSubRolesSpecifier==null) loadSub();
      fSubRolesSpecifier.setDeniedRoles(pUser, pRoles);
      if (fRolesToSet==null) {
        fRolesToSet=new ArrayList<OdbWspSrcNodeAbstract.RolesSpec>();
      }
      fRolesToSet.add(new RolesSpec(pUser, true, pRoles));
    }
    /**
     * Checked exceptions from getAspect are rethrown unchecked, as the roles interface declares
     * none.
     */
    protected void loadSub() {
      try {
        fSubRolesSpecifier = getStatelessNode().getAspect(SrcFeatureRoles.ROLESSPECIFIER_ASPECT);
      } catch (Exception e) {
        throw TunneledException.wrap(e);
      }
    }
  }
  
  /**
   * Life-cycle aspect that reads from the stateless node's own aspect, loaded lazily, and writes
   * in its own transaction.
   */
  protected class LifeCycle implements ILifeCycleAspect {
    protected ILifeCycleAspect fSubLifeCycle;
    
    @Override
    public String getLcState() {
      if(fSubLifeCycle==null) loadSub();
      return fSubLifeCycle.getLcState();
    }
    
    @Override
    public long getLcDate() {
      if(fSubLifeCycle==null) loadSub();
      return fSubLifeCycle.getLcDate();
    }

    @Override
    public String getLcBy() {
      if(fSubLifeCycle==null) loadSub();
      return fSubLifeCycle.getLcBy();
    }

    @Override
    public void updateLc(final String pNewState, final long pDate, final String pBy, final Object...pOptions) {
      IDatabase vDb = fWspDefinition.getDbDriver().getThreadLocalDatabase(); 
      vDb.begin();
      try {
        new OptimisticUpdateAbstract<Void>(vDb) {
          @Override
          protected Void execute() throws Exception {
            if(fSubLifeCycle==null) loadSub();
            fSubLifeCycle.updateLc(pNewState, pDate, pBy, pOptions);
            fSubLifeCycle = null;
            return null;
          }
        }.call();
      } catch(Exception e) {
        vDb.rollback();
        throw TunneledException.wrap(e);
      }
      vDb.commit();
      vDb.getRetainedObjects().clear();
      fWspDefinition.dispatchSrcMetaChanged(OdbWspSrcNodeAbstract.this);
    }
    
    protected void loadSub() {
      try {
        fSubLifeCycle = getStatelessNode().getAspect(ILifeCycleAspect.TYPE);
      }catch(Exception e) {
        throw TunneledException.wrap(e);
      }
    }
  }
  

  
  
  /**
   * Maps a URI to its node class by prefix, matching the formats written by the
   * buildSpecialSrcUri* methods; the "/~" test skips the prefix checks for ordinary paths, and an
   * unrecognised "/~" URI is treated as an ordinary workspace node.
   */
  protected OdbWspSrcNodeAbstract createWspSrcNode(String pUri) {
    //Remarque être cohérent avec buildSpecialSrcUri*
    if(pUri.startsWith("/~")) {
      if (pUri.startsWith(PREFIXURI_EXTITEM)) {
        return new OdbExternalSrcNode(fWspDefinition, pUri);
      } else if (pUri.startsWith(PREFIXURI_TRASHNODES)) {
        return new OdbTrashedSrcNode(fWspDefinition, pUri);
      } else if (pUri.startsWith(PREFIXURI_HISTORYITEM)) {
        return new OdbHistorySrcNode(fWspDefinition, pUri);
      } else if (pUri.startsWith("/~versions/")) {
        return new OdbVersionSrcNode(fWspDefinition, pUri);
      } else if (pUri.startsWith(PREFIXURI_ANNOT)) {
        return new OdbWspSrcAnnot(fWspDefinition, pUri);
      }
    }
    return new OdbWspSrcNode(fWspDefinition, pUri);
  }

  /**
   * Subclasses resolve their own URI to the stateless node that backs reads, fields, roles and
   * tasks here; it is fetched again on each call rather than cached.
   */
  protected abstract StatelessSrcNode getStatelessNode() throws Exception;

  /**
   * The id value is looked up in the "ScIdIndex" manager; when nothing loads, a node built on null
   * is returned instead of null, so callers such as findUriById can go on without a null check.
   */
  protected StatelessSrcNode getStatelessNodeFromScId(String pScId) throws Exception {
    IDatabase vDb = fWspDefinition.getDbDriver().getThreadLocalDatabase();
    IIndexMonoDbMgr<String, ORID> vIdx = vDb.getManager("ScIdIndex");
    IValueSrcContent<?> vSrc = vDb.loadValue(vIdx.get(pScId));
    if(vSrc==null) {
      return new StatelessSrcNode(null); //on retourne un node non valide
    }else {
      return getStatelessNodeFromValue(vSrc);
    }
  }
  
  /**
   * The returned node carries its whole ancestor chain, built by initParentFromChild.
   */
  public StatelessSrcNode getStatelessNodeFromValue(IValueSrcContent<?> pSrcValue) throws Exception {
    StatelessSrcNode vSrcNode = fWspDefinition.createStatelessSrcContentFromValue(pSrcValue);
    vSrcNode.setNodeLnkParent(initParentFromChild(vSrcNode));
    return vSrcNode;
  }
  
  /**
   * Climbs recursively through the first reverse has-child link of each value, so only one parent
   * per node is followed; it stops at a value with the WSP extension (the workspace root) or one
   * with no parent link, both of which get a null parent.
   */
  protected StatelessSrcNode initParentFromChild(StatelessSrcNode pChild) throws Exception {
    if (pChild.getMasterValue().getExtension(WspOdbTypes.WSP) != null) {
      return null;
    } else {
      IValueRevLinks<?> vRevLinks = pChild.getMasterValue().getRecord().getRevLinks(WspOdbTypes.REVLINKS_SRC_HASCHILD);
      ILink vLink = vRevLinks == null ? null : vRevLinks.getFirstLink();
      if (vLink != null) {
        StatelessSrcNode vParent = fWspDefinition.createStatelessSrcContentFromValue(vLink.getLinker().getValue());
        vParent.setNodeLnkParent(initParentFromChild(vParent));
        return vParent;
      }
    }
    return null;
  }


  // ########################################################
  //gestion des URI virtuelles
  protected static String buildSpecialSrcUriExtItem(IValueSrcContent<?> pNode) {
    // Gives "/~ext/" + scid + "/" + content name; this assumes the value has an SCID extension.
    return PREFIXURI_EXTITEM + pNode.getExtension(WspOdbTypes.SCID).getScId() + "/" + pNode.getContentName();
  }

  /**
   * Gives "/~history~trash/" + main record rid + "/" + content name, e.g.
   * "/~history~trash/12_7/doc.odt".
   */
  protected static String buildSpecialSrcUriTrash(StatelessSrcNode pNode) {
    StringBuilder vSb = new StringBuilder(64);
    vSb.append(PREFIXURI_TRASHNODES);
    appendRidToUri(vSb, pNode.getMasterValue().getMainRecord().getIdentity());
    vSb.append('/');
    vSb.append(pNode.getContentName());
    return vSb.toString();
  }

  /**
   * Gives "/~history/" + live node rid + "/" + history record rid + "/" + suffix, e.g.
   * "/~history/18_3/25_40/doc.odt"; the live rid is read from the writable value.
   */
  protected static String buildSpecialSrcUriHisto(StatelessSrcNode pLiveStartPoint, IValueSrcContent<?> pHistoNode, String pSuffixHistoUri) {
    StringBuilder vSb = new StringBuilder(64);
    vSb.append(PREFIXURI_HISTORYITEM);
    appendRidToUri(vSb, pLiveStartPoint.getWritableValue(true).getRecord().getIdentity());
    vSb.append('/');
    appendRidToUri(vSb, pHistoNode.getRecord().getIdentity());
    vSb.append('/');
    vSb.append(pSuffixHistoUri);
    return vSb.toString();
  }
  
  protected static String buildSpecialSrcUriSnapshot(IValueSrcContent<?> pSnapshotNode) {
     // "/~versions/" + <rid snapshot> + "/" + <nom du contenu>
     //par exemple:
     // /~versions/18_341/Mon doc.odt
    StringBuilder vSb = new StringBuilder(64); 
    vSb.append("/~versions/");
    appendRidToUri(vSb, pSnapshotNode.getRecord().getIdentity());
    vSb.append('/');
    vSb.append(pSnapshotNode.getContentName());
    return vSb.toString();
  }
  
  /**
   * Gives "/~annot/" + scid + "/" + content name, the format findUriById returns for annotations.
   */
  protected static String buildSpecialSrcUriAnnot(IValueSrcContent<?> pAnnot) {
    StringBuilder vSb = new StringBuilder(42);
    vSb.append(PREFIXURI_ANNOT);
    vSb.append(pAnnot.getExtension(WspOdbTypes.SCID).getScId());
    vSb.append('/');
    vSb.append(pAnnot.getContentName());
    return vSb.toString();
  }
  
  
  /**
   * A rid with cluster 18 and position 341 is written as "18_341", which keeps the '#' and ':' of
   * the usual rid form out of the URI.
   */
  protected static void appendRidToUri(StringBuilder pSb, ORID pRid) {
    pSb.append(pRid.getClusterId());
    pSb.append('_');
    pSb.append(pRid.getClusterPosition());
  }
  

  /**
   * Orders by last modification, oldest first, returning -1, 0 or 1 from the sign of the long
   * difference rather than casting it to int; read errors are rethrown unchecked.
   */
  protected final static Comparator<? super ISrcContent> COMPARATOR_LASTMODIF = new Comparator<ISrcContent>() {
    @Override
    public int compare(ISrcContent pSrc1, ISrcContent pSrc2) {
      try {
        long vRes = pSrc1.getLastModif()-pSrc2.getLastModif();
        return vRes>0?1:(vRes<0?-1:0);
      } catch (Exception e) {
        throw TunneledException.wrap(e);
      }
    }
  };

}
