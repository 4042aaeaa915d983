/*
 * Resolves a read-only node from an external URI. The second segment is a scId whose node is
 * looked up, and anything after the slash that ends the third segment is a path searched below
 * that node. fillField computes the full-URI field itself and delegates other stateless fields to
 * the lazily resolved node. It returns that node, so passing it back in on the next call skips
 * resolving it again.
 */
package eu.velvevo.wspodb.wsp.src;

import com.velvevo.src.feature.fields.IFieldsCollector;
import com.velvevo.src.feature.paths.SrcFeaturePaths;

import eu.velvevo.wsp.item.IItemDataKeys;
import eu.velvevo.wsp.repos.WspUri;
import eu.velvevo.wspodb.stateless.src.StatelessSrcNode;
import eu.velvevo.wspodb.wsp.OdbWspDefinition;

/**
 * Read-only node addressed by a special URI holding a scId and an optional path below it.
 */
public class OdbExternalSrcNode extends OdbReadOnlySrcNode {

  public OdbExternalSrcNode(OdbWspDefinition pWspDef, String pUri) {
    super(pWspDef, pUri);
  }

  @Override
  protected StatelessSrcNode fillField(IFieldsCollector pFieldsToCollect, String pDataKey, StatelessSrcNode pStatelessNode) throws Exception {
    if (pDataKey == IItemDataKeys.DATAKEY_ITFULLURIINOWNERWSP) { // Important, identity compare !
      if (pStatelessNode == null) {
        pStatelessNode = getStatelessNode();
      }
      // The full URI combines the content name of the node found at the empty URI with this node's
      // own source URI.
      pFieldsToCollect.setData(pDataKey, WspUri.buildFullUri(pStatelessNode.findNodeByUri("").getContentName(), pStatelessNode.getSrcUri(), null));
    }
    else {
      // Keys not held in the stateless node are left unset, and the node is not resolved for them.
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
    StatelessSrcNode vResult = getStatelessNodeFromScId(extractScIdFromExtUri(fUri));
    String vPathRes = extractPathResFromExtUri(fUri);
    if (vPathRes != null) {
      // The path search runs from the scId node, so the path is relative to it.
      vResult = (StatelessSrcNode) SrcFeaturePaths.findNodeByPath(vResult, vPathRes, false);
    }
    return vResult;
  }

  protected String extractPathResFromExtUri(String pSpecialSrcUri) {
    // Example: "/e/id1/seg/a/b" has slashes at 2, 6 and 10, giving path "a/b". With no slash after
    // the third segment the result is null and the scId node itself is used.
    int vStart = pSpecialSrcUri.indexOf('/', 1) + 1;
    vStart = pSpecialSrcUri.indexOf('/', vStart);
    vStart = pSpecialSrcUri.indexOf('/', vStart + 1);
    return vStart > 0 ? pSpecialSrcUri.substring(vStart + 1) : null;
  }

  protected String extractScIdFromExtUri(String pSpecialSrcUri) {
    // For "/e/id1/seg/a/b" this returns "id1".
    int vStart = pSpecialSrcUri.indexOf('/', 1) + 1;
    int vEnd = pSpecialSrcUri.indexOf('/', vStart);
    return pSpecialSrcUri.substring(vStart, vEnd);
  }

}
