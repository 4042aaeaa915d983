/*
 * Read-only node of a version, resolved from its uri: the segment after the first one names a
 * record as cluster_position, and an optional path after the name segment selects a node below
 * that record's content.
 */
package eu.velvevo.wspodb.wsp.src;

import com.orientechnologies.orient.core.id.ORecordId;
import com.velvevo.src.feature.paths.SrcFeaturePaths;

import eu.velvevo.orient.IDatabase;
import eu.velvevo.wspodb.stateless.src.StatelessSrcNode;
import eu.velvevo.wspodb.wsp.OdbWspDefinition;

/**
 * Read-only node of a version (snapshot), addressed by "/~versions/rid/name[/path]".
 */
public class OdbVersionSrcNode extends OdbReadOnlySrcNode {

  public OdbVersionSrcNode(OdbWspDefinition pWspDef, String pUri) {
    super(pWspDef, pUri);
  }

  @Override
  protected StatelessSrcNode getStatelessNode() throws Exception {
    // vStart falls just after the second '/', so "/~versions/3_7/name/a/b" loads record #3:7 and
    // looks up "a/b" below it.
    int vStart = fUri.indexOf('/', 1) + 1;
    int vSep = fUri.indexOf('_', vStart);
    int vEnd = fUri.indexOf('/', vSep);
    IDatabase vDb = fWspDefinition.getDbDriver().getThreadLocalDatabase();
    StatelessSrcNode vResult = fWspDefinition.createStatelessSrcContentFromValue(vDb.loadValue(new ORecordId(Integer.parseInt(fUri.substring(vStart, vSep)), Long.parseLong(fUri.substring(vSep + 1, vEnd)))));
    int vPath = fUri.indexOf('/', vEnd + 1);
    return vPath > 0 ? (StatelessSrcNode) SrcFeaturePaths.findNodeByPath(vResult, fUri.substring(vPath + 1), false) : vResult;
  }
}
