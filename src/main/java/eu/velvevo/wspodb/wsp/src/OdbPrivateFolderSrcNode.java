/*
 * Writable node inside a private folder whose root is loaded from a fixed rid. getStatelessNode
 * first uses the pending session for this node, then the node cached in the thread database's
 * retained objects. Only then does it load the root, build a parentless stateless tree, find fUri
 * in it and cache the result. createWspSrcNode passes the root rid on, so nodes derived from this
 * one resolve within the same folder.
 */
package eu.velvevo.wspodb.wsp.src;

import com.orientechnologies.orient.core.id.ORID;
import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.feature.history.IHistoryNodeAspect;
import com.velvevo.src.feature.history.ITrashedNodesAspect;
import com.velvevo.src.feature.ids.IIdAspect;
import com.velvevo.src.feature.lifecycle.ILifeCycleAspect;

import eu.velvevo.orient.IDatabase;
import eu.velvevo.wspodb.stateless.src.StatelessSrcNode;
import eu.velvevo.wspodb.struct.IValueSrcContent;
import eu.velvevo.wspodb.wsp.IHistoController;
import eu.velvevo.wspodb.wsp.OdbWspDefinition;

public class OdbPrivateFolderSrcNode extends OdbWritableSrcNode implements ITrashedNodesAspect, IHistoryNodeAspect {

  /**
   * Rid of the private folder's root record, shared by every node created through
   * createWspSrcNode.
   */
  protected ORID fPrivateFolderRootRid;

  public OdbPrivateFolderSrcNode(OdbWspDefinition pWspDefinition, String pUri, ORID pPrivateFolderRootRid) {
    super(pWspDefinition, pUri);
    fPrivateFolderRootRid = pPrivateFolderRootRid;
  }

  @Override
  public <T> T getAspect(ISrcAspectDef<T> pDefinition) throws Exception {
    // Id and life-cycle aspects are withheld for private-folder nodes; other aspects come from the
    // parent class.
    if (pDefinition == IIdAspect.TYPE) {
      return null;
    }
    if (pDefinition == ILifeCycleAspect.TYPE) {
      return null;
    }
    return super.getAspect(pDefinition);
  }

  @Override
  protected OdbWspSrcNodeAbstract createWspSrcNode(String pUri) {
    return new OdbPrivateFolderSrcNode(fWspDefinition, pUri, fPrivateFolderRootRid);
  }

  @Override
  protected StatelessSrcNode getStatelessNode() throws Exception {
    // A pending session takes precedence over both the cache and the database.
    StatelessSrcNode vResult = fWspDefinition.getPendingSession(this);
    if (vResult != null) {
      return vResult;
    }
    IDatabase vDb = fWspDefinition.getDbDriver().getThreadLocalDatabase();
    vResult = (StatelessSrcNode) vDb.getRetainedObjects().get(this);
    if (vResult != null) {
      return vResult;
    }
    IValueSrcContent<?> vRootValue = vDb.loadValue(fPrivateFolderRootRid);
    // The root gets no parent, so the tree and its URIs stop at the private folder root.
    vResult = (StatelessSrcNode) fWspDefinition.createStatelessSrcContentFromValue(vRootValue).setNodeLnkParent(null).findNodeByUri(fUri);
    vDb.getRetainedObjects().put(this, vResult);
    return vResult;
  }

  @Override
  protected IHistoController getHistoController() {
    // History limits come from the workspace's private-folder controller instead of the default
    // one.
    return fWspDefinition.getHistoControllerPrivateFolder();
  }

}
