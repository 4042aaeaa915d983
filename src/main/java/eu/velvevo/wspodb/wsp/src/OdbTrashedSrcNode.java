/*
 * Read-only view of a removed node, resolved from its uri to the record it lives in and an
 * optional path below that record. It reports the status the node had before removal and can
 * restore it. A restore runs in a transaction on the thread database, then builds a fresh node
 * from the restored uri and notifies the workspace listeners.
 */
package eu.velvevo.wspodb.wsp.src;

import com.orientechnologies.orient.core.id.ORecordId;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.feature.history.IRestoreNodeAspect;
import com.velvevo.src.feature.paths.SrcFeaturePaths;

import eu.velvevo.orient.IDatabase;
import eu.velvevo.wspodb.stateless.src.StatelessSrcNode;
import eu.velvevo.wspodb.wsp.OdbWspDefinition;

import java.util.Map;

/**
 * Removed node kept in the trash, addressed by "/~history~trash/rid/name[/path]"; it can be restored in place.
 */
public class OdbTrashedSrcNode extends OdbReadOnlySrcNode implements IRestoreNodeAspect {

  public OdbTrashedSrcNode(OdbWspDefinition pWspDef, String pUri) {
    super(pWspDef, pUri);
  }

  @Override
  public <T> T getAspect(ISrcAspectDef<T> pDefinition) throws Exception {
    // Only the restore aspect is answered here; every other aspect goes to the read-only base.
    if (pDefinition == IRestoreNodeAspect.TYPE) return (T) this;
    return super.getAspect(pDefinition);
  }

  /** The status of the node before its removal. */
  @Override
  public int getContentStatus() throws Exception {
    return getStatelessNode().getContentStatusInTrash();
  }

  @Override
  public ISrcNode restoreNode(Map<String, Object> pOptions) throws Exception {
    IDatabase vDb = fWspDefinition.getDbDriver().getThreadLocalDatabase();
    vDb.begin();
    String vUri;
    try {
      StatelessSrcNode vNode = getStatelessNode();
      vNode.restoreNode(pOptions);
      // The uri is read after restoreNode, so the result is built from where the node is once
      // restored.
      vUri = vNode.getSrcUri();
    } catch (Exception e) {
      vDb.rollback();
      throw e;
    }
    vDb.commit();
    // Cleared after the commit so that later lookups in this thread resolve nodes again instead of
    // reusing those cached before the restore.
    vDb.getRetainedObjects().clear();
    OdbWspSrcNodeAbstract vResult = createWspSrcNode(vUri);
    fWspDefinition.dispatchSrcContentChanged(vResult, false);
    return vResult;
  }

  @Override
  protected StatelessSrcNode getStatelessNode() throws Exception {
    // After the prefix, a uri part such as "12_345/doc.xml/sub/a.xml" gives record #12:345; vEnd
    // stops at the '/' before doc.xml, and vPath at the '/' before sub, so "sub/a.xml" is looked
    // up below the trashed node. Without that second '/', the trashed node itself is returned.
    int vStart = PREFIXURI_TRASHNODES.length();
    int vSep = fUri.indexOf('_', vStart);
    int vEnd = fUri.indexOf('/', vSep);
    IDatabase vDb = fWspDefinition.getDbDriver().getThreadLocalDatabase();
    StatelessSrcNode vResult = getStatelessNodeFromValue(vDb.loadValue(new ORecordId(Integer.parseInt(fUri.substring(vStart, vSep)), Long.parseLong(fUri.substring(vSep + 1, vEnd)))));
    int vPath = fUri.indexOf('/', vEnd + 1);
    return vPath > 0 ? (StatelessSrcNode) SrcFeaturePaths.findNodeByPath(vResult, fUri.substring(vPath + 1), false) : vResult;
  }
}
