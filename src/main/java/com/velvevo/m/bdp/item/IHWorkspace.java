package com.velvevo.m.bdp.item;

import com.velvevo.m.bdp.itemcontent.IHContentAccess;
import com.velvevo.m.bdp.transaction.IHTransaction;
import com.velvevo.src.ISrcNode;

import eu.velvevo.commons.security.IPermission;
import eu.velvevo.commons.security.RolesSet;
import eu.velvevo.wsp.item.IItem;
import eu.velvevo.wsp.objecttype.IItemType;
import eu.velvevo.wsp.provider.IWspDefinition;

import java.util.Collection;
import java.util.List;

/**
 * Workspace: a tree of spaces and items, with their item types, content and transactions.
 */
public interface IHWorkspace {

  public IWspDefinition getWspDefinition();

  /** @return the node of the workspace at pUri ("" for the root). */
  public ISrcNode findNodeByUri(String pUri) throws Exception;

  /** @return the item type of key pUriSs, null if none. */
  public IItemType hGetItemType(String pUriSs);

  public Collection<IItemType> hGetItemTypes();

  /** @return a new empty item of type pItemType at pUri. */
  public IItem createItem(IItemType.IItemTypeInternal pItemType, String pUri);

  public IHContentAccess hGetContentAccess();

  public IHTransaction hTransactionOpen() throws Exception;

  public void hTransactionCommit(IHTransaction pTrans) throws Exception;

  public void hTransactionRollback(IHTransaction pTrans) throws Exception;

  /**
   * Records the item (filled from its content) in the workspace. With a transaction, the item caches are updated
   * when it is committed.
   */
  public void hSaveItem(IItem pItem, IHTransaction pTrans, int pClientId) throws Exception;

  public IWspExtPoints getExtPoints();

  /** Extension points of a workspace. */
  public interface IWspExtPoints {

    /** @return whether pRoles grant pPerm in the workspace, null if this is not configured. */
    public Boolean hasPermission(IPermission pPerm, RolesSet pRoles);
  }

  /** Side of the workspace used by its own nodes. */
  public interface IWorkspaceInternal extends IHWorkspace {

    /** Registers pHook as a hook of kind pClass (e.g. IUserRolesHook.class). */
    public void registerHook(Class pClass, Object pHook);

    /** @return the hooks registered for pClass, null if none. */
    public List getHooks(Class pClass);
  }
}
