/*
 * Exposes one version of a source as a read-only node and can restore it into the live source. The
 * URI carries the rid of a start-point node, the rid of a history entry and a sub URI.
 * getStatelessDatas parses that URI and loads the entry, then climbs from the entry's live source
 * up to the start point. It picks the history and live nodes for the target and caches the pair in
 * the thread database's retained objects, keyed by this node. Field reading, roles and restore all
 * work from that cached pair, and restoreNode clears the retained objects after its commit.
 */
package eu.velvevo.wspodb.wsp.src;

import com.orientechnologies.orient.core.id.ORID;
import com.orientechnologies.orient.core.id.ORecordId;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.feature.fields.IFieldsCollector;
import com.velvevo.src.feature.history.IRestoreNodeAspect;
import com.velvevo.src.feature.history.SrcFeatureHistory;
import com.velvevo.src.feature.ids.IIdAspect;
import com.velvevo.src.feature.lifecycle.ILifeCycleAspect;
import com.velvevo.src.feature.roles.SrcFeatureRoles;

import eu.velvevo.commons.security.RolesSet;
import eu.velvevo.orient.IDatabase;
import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.lib.link.ValueLinkTiny;
import eu.velvevo.orient.recordstruct.link.IValueLink;
import eu.velvevo.orient.utils.OptimisticUpdateAbstract;
import eu.velvevo.wspodb.config.WspOdbTypes;
import eu.velvevo.wspodb.stateless.src.StatelessSrcNode;
import eu.velvevo.wspodb.struct.IValueSrcContent;
import eu.velvevo.wspodb.struct.lib.histovers.ValueHistoRoot;
import eu.velvevo.wspodb.wsp.OdbWspDefinition;

import java.util.Map;

/**
 * Read-only node addressed by a history URI (start point rid, history entry rid and sub uri).
 * The resolved history and live nodes are kept in the retained objects of the thread database.
 */
public class OdbHistorySrcNode extends OdbReadOnlySrcNode implements IRestoreNodeAspect {

  /**
   * Cached pair per history node: fHistoNode supplies the content shown, and fLiveNode is the
   * current source used for roles and the live URI.
   */
  static protected class StatelessDatas {
    protected StatelessSrcNode fHistoNode;
    protected StatelessSrcNode fLiveNode;

    public StatelessDatas() {}

    public StatelessDatas(StatelessSrcNode pHistoNode, StatelessSrcNode pLiveNode) {
      fHistoNode = pHistoNode;
      fLiveNode = pLiveNode;
    }
  }

  public OdbHistorySrcNode(OdbWspDefinition pWspDef, String pUri) {
    super(pWspDef, pUri);
  }

  /**
   * Pre-seeding the cache lets getStatelessDatas return these nodes without parsing the URI or
   * loading any record.
   */
  public OdbHistorySrcNode(OdbWspDefinition pWspDef, String pUri, StatelessSrcNode pHistoNode, StatelessSrcNode pLiveNode) {
    super(pWspDef, pUri);
    fWspDefinition.getDbDriver().getThreadLocalDatabase().getRetainedObjects().put(this, new StatelessDatas(pHistoNode, pLiveNode));
  }

  @Override
  public <T> T getAspect(ISrcAspectDef<T> pDefinition) throws Exception {
    // The restore aspect is this node itself; id and life-cycle aspects are withheld, and all
    // others come from the parent class.
    if (pDefinition == IRestoreNodeAspect.TYPE) {
      return (T) this;
    }
    if (pDefinition == IIdAspect.TYPE) {
      return null;
    }
    if (pDefinition == ILifeCycleAspect.TYPE) {
      return null;
    }
    return super.getAspect(pDefinition);
  }

  @Override
  public ISrcNode restoreNode(Map<String, Object> pOptions) throws Exception {
    final IDatabase vDb = fWspDefinition.getDbDriver().getThreadLocalDatabase();
    // The whole restore runs in one transaction, committed only after the update has returned.
    vDb.begin();
    OdbWspSrcNodeAbstract vResult;
    try {
      // 1 - retrouve le contenu historique à restaurer
      // 2 - écrit le contenu historique dans la source LIVE : on garde ainsi la même structure LIVE
      vResult = new OptimisticUpdateAbstract<OdbWspSrcNodeAbstract>(vDb) {

        @Override
        protected OdbWspSrcNodeAbstract execute() throws Exception {
          StatelessSrcNode vStatelessNode = OdbHistorySrcNode.this.getStatelessNode(); // the history src Content
          IValueLink vLinkSrcLive = vStatelessNode.getWritableValue(true).getExtension(WspOdbTypes.LINK_LIVESRC);
          IValueSrcContent<?> vValueLiveSrc = ((IRecordStruct<IValueSrcContent<?>>) vLinkSrcLive.getLinked()).getValue();
          StatelessSrcNode vLiveSrc = fWspDefinition.createStatelessSrcContentFromValue(vValueLiveSrc); // on lit la source actuelle
          vLiveSrc.setNodeLnkParent(initParentFromChild(vLiveSrc));
          // The live node keeps its own record and place in the tree; only the history node's
          // content is written into it.
          vLiveSrc.writeFrom(vStatelessNode.getWritableValue(true).getContent());

          // The result is a node for the live URI, built through createWspSrcNode.
          return OdbHistorySrcNode.this.createWspSrcNode(vLiveSrc.getSrcUri());
        }
      }.call();
    }
    catch (Exception e) {
      // Any failure rolls back and rethrows, so no change event is dispatched.
      vDb.rollback();
      throw e;
    }
    vDb.commit();
    // Clearing every retained object of this thread database drops the cached StatelessDatas.
    // Later reads therefore rebuild from the committed content instead of the pre-restore pair.
    vDb.getRetainedObjects().clear();
    fWspDefinition.dispatchSrcContentChanged(vResult, true);
    return vResult;
  }

  @Override
  public String getSrcId(boolean pCreateIfNone) throws Exception {
    return null; // Pas d'id particulier => ref via l'uri d'historique entièrement
  }

  @Override
  public RolesSet overrideRoles(RolesSet pSetToUpdate) throws Exception {
    return SrcFeatureRoles.overrideRoles(getLiveNode(), pSetToUpdate); // this node use the roles defined for liveNode
  }

  @Override
  public RolesSet getInheritedRoles() throws Exception {
    return SrcFeatureRoles.getInheritedRoles(getLiveNode()); // this node use the roles defined for liveNode
  }

  @Override
  protected StatelessSrcNode fillField(IFieldsCollector pFieldsToCollect, String pDataKey, StatelessSrcNode pStatelessNode) throws Exception {
    if (pDataKey == SrcFeatureHistory.DATAKEY_LIVEURI) { // Important, identity compare !
      // The live URI comes from the cached live node, which builds the pair on first use.
      pFieldsToCollect.setData(pDataKey, getLiveNode().getSrcUri());
    }
    else {
      // Other keys are read from the history node, and only when the workspace keeps them in
      // stateless nodes.
      if (fWspDefinition.isFieldInStateless(pDataKey))
      {
        {
          if (pStatelessNode == null) {
            pStatelessNode = getStatelessNode();
          }
          pStatelessNode.fillField(pFieldsToCollect, pDataKey);
        }
      }
    }
    return pStatelessNode;
  }

  @Override
  protected StatelessSrcNode getStatelessNode() throws Exception {
    return getStatelessDatas().fHistoNode;
  }

  protected StatelessSrcNode getLiveNode() throws Exception {
    return getStatelessDatas().fLiveNode;
  }

  protected StatelessDatas getStatelessDatas() throws Exception {
    IDatabase vDb = fWspDefinition.getDbDriver().getThreadLocalDatabase();
    // Cache hit when the pair was built earlier in this thread database or pre-seeded by the
    // four-argument constructor.
    StatelessDatas vResult = (StatelessDatas) vDb.getRetainedObjects().get(this);
    if (vResult != null) {
      return vResult;
    }

    vResult = new StatelessDatas(); // Le contenu qu'on doit accéder

    ORID vEntryHistoRid = extractHistoRidFromHistoUri(fUri);
    IValueSrcContent<?> vEntryHistoValueSrc = vDb.loadValue(vEntryHistoRid);

    // The entry's LINK_LIVESRC extension points to the live source it was copied from.
    IValueSrcContent<?> vLiveHistoValueSrc = (IValueSrcContent<?>) vEntryHistoValueSrc.getExtension(WspOdbTypes.LINK_LIVESRC).getLinked().getValue();
    StatelessSrcNode vLiveHistoNode = fWspDefinition.createStatelessSrcContentFromValue(vLiveHistoValueSrc); // on lit la source actuelle
    vLiveHistoNode.setNodeLnkParent(initParentFromChild(vLiveHistoNode));

    // Trouve l'uri actuelle correspondant du noeud
    ORID vStartPointRid = extractStartPointRidFromHistoUri(fUri);
    StatelessSrcNode vStartPointNode = vLiveHistoNode;
    // Climbs parent links from that live source until the rid equals the start point's rid, so the
    // start point must be that source or one of its ancestors.
    while (!vStartPointNode.getRid().equals(vStartPointRid)) {
      vStartPointNode = (StatelessSrcNode) vStartPointNode.getNodeLnkParent();
    }
    // Example: a start point at "/a" with sub URI "/b/c" targets "/a/b/c"; an empty sub URI
    // targets the start point itself.
    String vTargetUri = vStartPointNode.getSrcUri() + extractSubUriFromHistoUri(fUri);

    // Trouve la version du noeud par défaut
    if (vTargetUri.equals(vLiveHistoNode.getSrcUri())) { // Le noeud demandé est livehisto
      // The entry itself holds this version, so it is wrapped directly.
      vResult.fHistoNode = new StatelessSrcNode(vEntryHistoValueSrc);
      vResult.fLiveNode = vLiveHistoNode;
    }
    else {
      StatelessSrcNode vLiveTargetNode = vTargetUri.equals(vStartPointNode.getSrcUri()) ? vStartPointNode : (StatelessSrcNode) vStartPointNode.findNodeByUri(vTargetUri); // Le noeud LIVE associé
      // A content status of 2 makes the live target serve as both nodes, with no history search.
      if (vLiveTargetNode.getContentStatus() == 2) {
        vResult.fHistoNode = vLiveTargetNode;
        vResult.fLiveNode = vLiveTargetNode;
      }
      else {
        vResult.fLiveNode = vLiveTargetNode; // On connait le noeud live associé
        // The entry's modification time is the cut-off: the version shown is one not modified
        // after it.
        long vSearchBefore = vEntryHistoValueSrc.getLastModif();
        if (vLiveTargetNode.getLastModif() <= vSearchBefore) { // le noeud n'a pas changé depuis -> la source live est la version par défaut
          vResult.fHistoNode = vLiveTargetNode;
        }
        else {
          // va chercher dans l'histo une version plus ancienne
          ValueHistoRoot vHistoRoot = vLiveTargetNode.getWritableValue(false).getExtension(WspOdbTypes.HISTO_ROOT);
          if (vHistoRoot != null) {
            ValueLinkTiny vOlder = null;
            // Walks the target's own history from its root through LINK_OLDER_HISTO links,
            // skipping entries newer than the cut-off. It takes the first entry at or before the
            // cut-off, or the last entry even if newer when it has no older link.
            for (IValueLink vLink = vHistoRoot.getOlderEntry(); vLink != null && vLink.getLinked() != null; vLink = vOlder) {
              IValueSrcContent<?> vHistoEntry = (IValueSrcContent<?>) vLink.getLinked().getValue();
              if (vHistoEntry == null) {
                break;
              }
              vOlder = vHistoEntry.getExtension(WspOdbTypes.LINK_OLDER_HISTO);
              if (vHistoEntry.getLastModif() > vSearchBefore && vOlder != null) {
                continue;
              }
              vResult.fHistoNode = fWspDefinition.createStatelessSrcContentFromValue(vHistoEntry);
              break;
            }
          }
          // With no history root or no usable entry, the live target is shown.
          if (vResult.fHistoNode == null) {
            vResult.fHistoNode = vLiveTargetNode;
          }
        }
      }
    }
    // Cached under this node, so later calls in this thread database skip all loading.
    vDb.getRetainedObjects().put(this, vResult);
    return vResult;
  }

  protected ORID extractStartPointRidFromHistoUri(String pSpecialSrcUri) {
    // Example: for "/h/12_5/13_7/s/x", the second segment "12_5" becomes record id #12:5, with the
    // cluster before the underscore and the position after it.
    int vStart = pSpecialSrcUri.indexOf('/', 1) + 1;
    int vSep = pSpecialSrcUri.indexOf('_', vStart);
    int vEnd = pSpecialSrcUri.indexOf('/', vSep + 1);
    return new ORecordId(Integer.parseInt(pSpecialSrcUri.substring(vStart, vSep)), Long.parseLong(pSpecialSrcUri.substring(vSep + 1, vEnd)));
  }

  protected ORID extractHistoRidFromHistoUri(String pSpecialSrcUri) {
    // Skips to the third segment, so "13_7" in "/h/12_5/13_7/s/x" gives #13:7.
    int vStart = pSpecialSrcUri.indexOf('/', 1) + 1;
    vStart = pSpecialSrcUri.indexOf('/', vStart) + 1;
    int vSep = pSpecialSrcUri.indexOf('_', vStart);
    int vEnd = pSpecialSrcUri.indexOf('/', vSep + 1);
    return new ORecordId(Integer.parseInt(pSpecialSrcUri.substring(vStart, vSep)), Long.parseLong(pSpecialSrcUri.substring(vSep + 1, vEnd)));
  }

  protected String extractSubUriFromHistoUri(String pSpecialSrcUri) {
    // Skips three segments and returns everything from the next slash on: "/x" for
    // "/h/12_5/13_7/s/x", or "" when no slash follows the fourth segment.
    int vStart = pSpecialSrcUri.indexOf('/', 1) + 1;
    vStart = pSpecialSrcUri.indexOf('/', vStart) + 1;
    vStart = pSpecialSrcUri.indexOf('/', vStart) + 1;
    vStart = pSpecialSrcUri.indexOf('/', vStart);
    return vStart > 0 ? pSpecialSrcUri.substring(vStart) : "";
  }

}
