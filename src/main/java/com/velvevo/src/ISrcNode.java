package com.velvevo.src;

import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.aspect.SrcAspectDef;
import com.velvevo.src.helpers.util.SrcNodeNull;

import java.util.List;

/**
 * Content placed in a tree: it has a name, a uri ('/' separated) and children nodes, and serves
 * the contents of its tree by uri.
 */
public interface ISrcNode extends ISrcContent, ISrcServer {

  public static final ISrcAspectDef<ISrcNode> TYPE = new SrcAspectDef<>(ISrcNode.class, SrcAspectDef.BIJECTION | SrcAspectDef.INSTANTIATE_CONTENT | SrcAspectDef.INSTANTIATE_NODE, 0);

  /** Shared node that never exists. */
  public static final ISrcNode NULL = new SrcNodeNull("");

  public ISrcNode findNodeChild(String pChildName) throws Exception;

  public ISrcNode findNodeByUri(String pUri) throws Exception;

  public String getSrcName();

  public String getSrcUri();

  /** Children nodes appended to pListToAppend when it is not null; null if this node cannot have children. */
  public List<ISrcNode> listChildrenNodes(List<ISrcNode> pListToAppend) throws Exception;
}
