package eu.velvevo.wspodb.wsp.src;

import eu.velvevo.wspodb.wsp.OdbWspDefinition;

/**
 * Live node of the tree of a workspace, resolved from its root record.
 */
public class OdbWspSrcNode extends OdbWritableSrcNode {

  public OdbWspSrcNode(OdbWspDefinition pWspDefinition, String pUri) {
    super(pWspDefinition, pUri);
  }
}
