/*
 * Matches a node when the bit for its kind is set in the mask that the function evaluates to. The
 * kind comes from the workspace node type. For items and resources it also depends on whether the
 * node exists with no content, which counts as a folder.
 */
package com.velvevo.wsp.src.search;

import com.velvevo.src.ISrcContent;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.search.ISearchContext;
import com.velvevo.src.search.ISearchExecutableExp;
import com.velvevo.src.search.ISearchExecutor;
import com.velvevo.src.search.ISearchFunction;
import com.velvevo.wsp.src.search.exp.ItemSrcType;

import eu.velvevo.wsp.item.IWspSrc;

/**
 * Implantation de {@link ItemSrcType}: the kind of the node (workspace, space, item or resource, folder or file) is
 * one of the bits of the mask.
 */
public class ItemSrcTypeExecExp extends ItemExecExpBase {

  protected ISearchFunction fSrcTypes;

  public ItemSrcTypeExecExp(ISearchExecutor pExecutor) {
    super(pExecutor);
  }

  public ISearchExecutableExp init(ItemSrcType pExp, ISearchExecutor.IMakeExecutableExpContext pMakeContext) {
    fSrcTypes = pExp.getSrcTypes();
    return this;
  }

  @Override
  protected boolean xMatchNode(ISrcNode pNode, ISearchContext.ISearchContextInternal pContext) throws Exception {
    // Nodes that are not workspace nodes have no node type and never match.
    if (!(pNode instanceof IWspSrc))
      return false;
    boolean vFolder = pNode.getContentStatus() == ISrcContent.CONTENTSTATUS_EXIST_NOCONTENT;
    int vType;
    switch (((IWspSrc) pNode).getWspNodeType()) {
      case wsp:
        vType = ItemSrcType.SRCTYPE_WSP;
        break;
      case space:
        vType = ItemSrcType.SRCTYPE_SPACE;
        break;
      case item:
        vType = vFolder ? ItemSrcType.SRCTYPE_ITEMFOLDER : ItemSrcType.SRCTYPE_ITEMFILE;
        break;
      // Every node type other than wsp, space and item lands here and is treated as a resource.
      default:
        vType = vFolder ? ItemSrcType.SRCTYPE_RESFOLDER : ItemSrcType.SRCTYPE_RESFILE;
    }
    // The mask may arrive as an Integer or a String. A node matches when its own bit is in the
    // mask, so a mask of 0 matches no node.
    return (xGetInt(fSrcTypes.evaluate(pContext)) & vType) != 0;
  }
}
