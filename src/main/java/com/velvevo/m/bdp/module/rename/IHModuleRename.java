package com.velvevo.m.bdp.module.rename;

import com.velvevo.m.bdp.module.IHModule;

import eu.velvevo.commons.user.IUser;
import eu.velvevo.wsp.item.IItemDef;

/**
 * Rename module of an item type: copies an item to another one (or rewrites it in place when pFrom is pTo), with
 * its references renamed by the plan.
 */
public interface IHModuleRename extends IHModule {

  public void hRenameItem(IHRenamingPlan pPlan, IItemDef pFrom, IItemDef pTo, IUser pUser, int pClientId, Object pOptions) throws Exception;
}
