package eu.velvevo.wsp.item;

import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.aspect.SrcAspectDef;
import eu.velvevo.wsp.objecttype.IItemType;

/**
 * Node of a workspace: the workspace root, a space (folder), an item or a resource of an item.
 */
public interface IWspSrc extends ISrcNode {

  /** Kind of a node. */
  public enum WspNodeType {
    wsp, space, item, res
  }

  public static final ISrcAspectDef<IItemDef> ITEMDEF_ASPECT_TYPE = new SrcAspectDef<>(IItemDef.class);

  public static final ISrcAspectDef<IItem> ITEM_ASPECT_TYPE = new SrcAspectDef<>(IItem.class, SrcAspectDef.READ_CONTENT, 1);

  public static final ISrcAspectDef<IHWorkspace> WORKSPACE_ASPECT_TYPE = new SrcAspectDef<>(IHWorkspace.class);

  public static final ISrcAspectDef<IItemType> ITEMTYPE_ASPECT_TYPE = new SrcAspectDef<>(IItemType.class);

  public static final ISrcAspectDef<IWspSrc> WSPSRC_ASPECT_TYPE = new SrcAspectDef<>(IWspSrc.class, SrcAspectDef.BIJECTION, 0);

  public WspNodeType getWspNodeType();

  public IHWorkspace getWorkspace();
}
