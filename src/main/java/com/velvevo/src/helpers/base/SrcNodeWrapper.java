/*
 * Decorates a wrapped source node so that every node reached through it comes back wrapped as
 * well. Lookups, child listings, history, trash and net-version lists go to the sub node, directly
 * or through the SrcFeaturePaths, SrcFeatureHistory and SrcFeatureVersions helpers. Each node they
 * return passes through the subclass hook xCreateSrcNode before it is handed out. Aspect lookups
 * answer with the wrapper itself for node and path resolution, and for history, versions and trash
 * only when the sub node supports them.
 */
package com.velvevo.src.helpers.base;

import com.velvevo.src.ISrcContent;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.feature.history.IHistoryNodeAspect;
import com.velvevo.src.feature.history.ITrashedNodesAspect;
import com.velvevo.src.feature.history.SrcFeatureHistory;
import com.velvevo.src.feature.paths.IPathResolverAspect;
import com.velvevo.src.feature.paths.SrcFeaturePaths;
import com.velvevo.src.feature.versions.IVersionableNodeAspect;
import com.velvevo.src.feature.versions.SrcFeatureVersions;

import eu.velvevo.commons.log.LogMgr;

import java.util.ArrayList;
import java.util.List;

public abstract class SrcNodeWrapper extends SrcContentWrapper implements ISrcNode, IPathResolverAspect, IHistoryNodeAspect, ITrashedNodesAspect, IVersionableNodeAspect  {

  public SrcNodeWrapper(ISrcNode pSubSource){
    super(pSubSource);
  }

  public SrcNodeWrapper(ISrcContent pSubSource){
    super(pSubSource);
  }

  /**
   * Node and path-resolver aspects always resolve to this wrapper. The history, versionable and
   * trashed aspects are claimed only after asking the sub node, so the wrapper never advertises a
   * feature that has nothing to delegate to. Any other definition falls back to the content-level
   * lookup in the superclass.
   */
  @Override
  protected Object getAspectForThis(ISrcAspectDef pDefinition) throws Exception {
    if(pDefinition == ISrcNode.TYPE){
      return this;
    }
    if(pDefinition == IPathResolverAspect.TYPE){
      return this;
    }
    if(pDefinition == IHistoryNodeAspect.TYPE && getSubSrcNode().getAspect(IHistoryNodeAspect.TYPE) != null){
      return this;
    }
    if(pDefinition == IVersionableNodeAspect.TYPE && getSubSrcNode().getAspect(IVersionableNodeAspect.TYPE) != null){
      return this;
    }
    if(pDefinition == ITrashedNodesAspect.TYPE && getSubSrcNode().getAspect(ITrashedNodesAspect.TYPE) != null){
      return this;
    }
    return super.getAspectForThis(pDefinition);
  }

  /** Doit etre surcharge pour creer un srcNode de la classe des wrapper adequat
   * Exemples :
   *   - SrcContentWrapper à utiliser si contenu de fSubSource
   *   - SrcNodeWrapper à utiliser si contenu de listChildrenNodes ou findNode**
   * @return nouveau wrapper du type souhaite autour du fSubSource
   */
  protected abstract ISrcNode xCreateSrcNode(ISrcNode pSrcNode) throws Exception;

  /**
   * Every node method below relies on this cast, so the wrapped content must be an ISrcNode;
   * otherwise it throws ClassCastException.
   */
  @Override
  public ISrcNode getSubSrcNode() {
    return (ISrcNode)fSubSrcContent;
  }

  /**
   * Path lookups resolve through SrcFeaturePaths on the sub node, so a content lookup also returns
   * a wrapped node rather than bare content.
   */
  @Override
  public ISrcContent findContentByPath(String pPath, boolean pFromFile) throws Exception {
    return xCreateSrcNode(SrcFeaturePaths.findNodeByPath(getSubSrcNode(), pPath, pFromFile));
  }

  @Override
  public ISrcContent findContentByUri(String pUri) throws Exception {
    return xCreateSrcNode(getSubSrcNode().findNodeByUri(pUri));
  }

  @Override
  public ISrcNode findNodeByPath(String pPath, boolean pFromFile) throws Exception {
    return xCreateSrcNode(SrcFeaturePaths.findNodeByPath(getSubSrcNode(), pPath, pFromFile));
  }

  @Override
  public ISrcNode findNodeChild(String pChildName) throws Exception {
    return xCreateSrcNode(getSubSrcNode().findNodeChild(pChildName));
  }

  @Override
  public ISrcNode findNodeByUri(String pUri) throws Exception {
    return xCreateSrcNode(getSubSrcNode().findNodeByUri(pUri));
  }

  @Override
  public String getSrcName() {
    return getSubSrcNode().getContentName();
  }

  /**
   * Each deprecated alias logs a trace naming the node's URI, then delegates.
   */
  public String hGetUri() {
    LogMgr.publishTrace("Utilisation de la méthode dépréciée 'hGetUri' sur le srcNode '%s'. Utiliser la méthode 'getSrcUri' à la place.",getSrcUri());
    return getSrcUri();
  }

  public String hGetName() {
    LogMgr.publishTrace("Utilisation de la méthode dépréciée 'hGetName' sur le srcNode '%s'. Utiliser la méthode 'getSrcName' à la place.",getSrcUri());
    return getContentName();
  }

  @Override
  public String getSrcUri(){
    return getSubSrcNode().getSrcUri();
  }

  /**
   * The sub node always lists into a fresh list. Each child is then wrapped in order and appended
   * to the caller's list, or to a new list sized to the child count. A null from the sub node
   * returns null and leaves the caller's list untouched.
   */
  @Override
  public List<ISrcNode> listChildrenNodes(List<ISrcNode> pListToAppend) throws Exception {
    List<ISrcNode> vChList = getSubSrcNode().listChildrenNodes(null);
    if (vChList == null)
      return null;
    if (pListToAppend == null)
      pListToAppend = new ArrayList<>(vChList.size());
    for(int i = 0; i < vChList.size(); i++){
      pListToAppend.add(xCreateSrcNode(vChList.get(i)));
    }
    return pListToAppend;
  }

  /**
   * Returns null when the helper returns null; otherwise a new list with each history node
   * wrapped, in the helper's order. Trash and net-version lists follow the same pattern.
   */
  @Override
  public List<ISrcNode> getHistoryNodes() throws Exception {
    List<ISrcNode>  vList = SrcFeatureHistory.getHistoryNodes(getSubSrcNode());
    if(vList != null) {
      List<ISrcNode> vNewList = new ArrayList(vList.size());
      for(ISrcNode vSrcNode : vList){
        vNewList.add(xCreateSrcNode(vSrcNode));
      }
      return vNewList;
    }
    return null;
  }

  /**
   * The null check keeps a missing entry null instead of passing it to xCreateSrcNode.
   */
  @Override
  public ISrcNode getHistoryNode(String pRefUri) throws Exception {
    ISrcNode vEntry = SrcFeatureHistory.getHistoryNode(getSubSrcNode(),pRefUri);
    return vEntry != null ? xCreateSrcNode(vEntry) : null;
  }

  @Override
  public List<ISrcNode> getNetVersionNodes() throws Exception {
    List<ISrcNode>  vList = SrcFeatureVersions.getNetVersionNodes(getSubSrcNode());
    if(vList != null) {
      List<ISrcNode> vNewList = new ArrayList(vList.size());
      for(ISrcNode vSrcNode : vList){
        vNewList.add(xCreateSrcNode(vSrcNode));
      }
      return vNewList;
    }
    return null;
  }

  /**
   * Acts on the sub node directly, and nothing comes back that would need wrapping.
   */
  @Override
  public void createNetVersion(Object... pOptions) throws Exception {
    SrcFeatureVersions.createNetVersion(getSubSrcNode(),pOptions);
  }

  @Override
  public List<ISrcNode> getTrashedNodes() throws Exception {
    List<ISrcNode>  vList = SrcFeatureHistory.getTrashedNodes(getSubSrcNode());
    if(vList != null){
      List<ISrcNode> vNewList = new ArrayList(vList.size());
      for(ISrcNode vSrcNode : vList){
        vNewList.add(xCreateSrcNode(vSrcNode));
      }
      return vNewList;
    }
    return null;
  }

  @Override
  public ISrcNode getTrashedNode(String pRefUri) throws Exception {
    ISrcNode vEntry = SrcFeatureHistory.getTrashedNode(getSubSrcNode(),pRefUri);
    return vEntry != null ? xCreateSrcNode(vEntry) : null;
  }
}
