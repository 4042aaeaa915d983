/*
 * Wraps the source node of a space, or of the workspace root when its uri is empty, so that it is
 * seen as a node of an HWorkspaceFs. Uris and children are resolved through
 * WspSrcUtil.findWspNodeByUri: item uris come from the workspace's item caches, already loaded,
 * while other space uris get a new wrapper. Ids go through the id finder of the source root.
 * Removing the space also drops the item caches under it.
 */
package com.velvevo.m.bdp.item.fs;

import com.velvevo.m.bdp.context.ContextWsp;
import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.src.ISrcContent;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.ISrcServer;
import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.feature.copymove.SrcFeatureCopyMove;
import com.velvevo.src.feature.ids.IFindContentByIdAspect;
import com.velvevo.src.feature.ids.IFindNodeByIdAspect;
import com.velvevo.src.feature.ids.IFindUriByIdAspect;
import com.velvevo.src.feature.search.ISearchAspect;
import com.velvevo.src.helpers.base.SrcContentWrapper;

import eu.velvevo.wsp.item.IWspSrc;

import java.util.ArrayList;
import java.util.List;

/**
 * Node of a space (a folder that is not an item) or of the workspace root, over its source node. Its children are
 * nodes of the workspace.
 */
public class WspSrcNodeSpace extends SrcContentWrapper implements IWspSrc, IFindUriByIdAspect, IFindNodeByIdAspect, IFindContentByIdAspect {

  protected HWorkspaceFs fWsp;

  public WspSrcNodeSpace(ISrcNode pSubSource, HWorkspaceFs pWsp) {
    super(pSubSource);
    fWsp = pWsp;
  }

  @Override
  protected Object getAspectForThis(ISrcAspectDef pDefinition) throws Exception {
    // Node, server and workspace-node requests get this wrapper. Workspace and search requests get
    // the HWorkspaceFs, so a search started from a space runs through the workspace's
    // executeSearch.
    if (pDefinition == ISrcNode.TYPE || pDefinition == ISrcServer.TYPE || pDefinition == IWspSrc.WSPSRC_ASPECT_TYPE)
      return this;
    if (pDefinition == IWspSrc.WORKSPACE_ASPECT_TYPE || pDefinition == ISearchAspect.TYPE)
      return fWsp;
    if (pDefinition == IFindUriByIdAspect.TYPE || pDefinition == IFindNodeByIdAspect.TYPE || pDefinition == IFindContentByIdAspect.TYPE)
      return this;
    return super.getAspectForThis(pDefinition);
  }

  @Override
  public ISrcNode getSubSrcNode() {
    return (ISrcNode) fSubSrcContent;
  }

  @Override
  public WspNodeType getWspNodeType() {
    // Only the root has an empty uri; any other uri, such as "/a", is a space.
    return getSrcUri().length() == 0 ? WspNodeType.wsp : WspNodeType.space;
  }

  @Override
  public IHWorkspace getWorkspace() {
    return fWsp;
  }

  @Override
  public String getSrcName() {
    return getSubSrcNode().getSrcName();
  }

  @Override
  public String getSrcUri() {
    return getSubSrcNode().getSrcUri();
  }

  @Override
  public ISrcNode findNodeChild(String pChildName) throws Exception {
    // For the root, "" + "/" + "doc.xml" gives "/doc.xml". Its name has an extension, so it
    // resolves to an item node taken from its cache, not to a new space wrapper.
    return WspSrcUtil.findWspNodeByUri(fWsp, getSrcUri() + "/" + pChildName);
  }

  @Override
  public ISrcNode findNodeByUri(String pUri) throws Exception {
    return WspSrcUtil.findWspNodeByUri(fWsp, pUri);
  }

  @Override
  public ISrcContent findContentByUri(String pUri) throws Exception {
    return findNodeByUri(pUri);
  }

  @Override
  public List<ISrcNode> listChildrenNodes(List<ISrcNode> pListToAppend) throws Exception {
    // A null list of names is returned as null, and pListToAppend is left as it was.
    List<String> vNames = getSubSrcNode().listChildrenNames(null, 0);
    if (vNames == null)
      return null;
    if (pListToAppend == null)
      pListToAppend = new ArrayList<ISrcNode>(vNames.size());
    // Each child goes through findNodeChild, so listing a space loads the cache of every item
    // child.
    for (String vName : vNames)
      pListToAppend.add(findNodeChild(vName));
    return pListToAppend;
  }

  @Override
  public boolean removeSrc() throws Exception {
    // The items of the space leave the workspace with it.
    boolean vResult = getSubSrcNode().removeSrc();
    // Caches go only if the source removal succeeded; on false they stay. The client is the
    // thread's, and it may be null.
    if (vResult)
      fWsp.xRemoveItemCaches(getSrcUri(), ContextWsp.getThreadClient());
    return vResult;
  }

  /** Copies the space and its children, each through the copy of the workspace node (items with renaming). */
  public void copySpaceFrom(ISrcNode pFrom, SrcFeatureCopyMove.IIfTargetExistBehavior pIfTargetExist, Object... pOptions) throws Exception {
    SrcFeatureCopyMove.defaultCopy(pFrom, this, pIfTargetExist, pOptions);
  }

  @Override
  public String findUriById(String pSrcId) throws Exception {
    // Null when the source root offers no id finder.
    return WspSrcUtil.findUriById(fWsp, pSrcId);
  }

  @Override
  public ISrcNode findNodeById(String pSrcId) throws Exception {
    return WspSrcUtil.findWspNodeById(fWsp, pSrcId);
  }

  @Override
  public ISrcContent findContentById(String pSrcId) throws Exception {
    return findNodeById(pSrcId);
  }

  @Override
  public String toString() {
    return "<wspSrcNodeSpace uri='" + getSrcUri() + "'/>";
  }
}
