package com.velvevo.m.bdp.module.save;

import com.velvevo.m.bdp.module.IHModule;
import com.velvevo.m.bdp.transaction.IHTransaction;

import eu.velvevo.wsp.item.IItem;
import eu.velvevo.wsp.item.IItemDef;

/**
 * Save module of an item type: fills an item from incoming content and saves it.
 */
public interface IHModuleSave extends IHModule {

  /** Fills the item from the content of pUriRes, writes the content and saves the item. */
  public IItem hSaveItem(IItemDef pPreviousItemDef, String pUriRes, HStreamHandler pStreamHandler, int pClientId, IHTransaction pTrans) throws Exception;

  /** Fills the item without writing nor saving it. */
  public IItem hFillItem(IItemDef pPreviousItemDef, String pUriRes, HStreamHandler pStreamHandler) throws Exception;

  /** Fills the item from its current content and saves it, without writing. */
  public IItem hValidateItem(IItemDef pPreviousItemDef, HStreamHandler pStreamHandler, int pClientId, IHTransaction pTrans) throws Exception;

  /** @return true if the content of pUriRes comes from an unknown stream whose paths must be resolved. */
  public boolean isUnknownStream(IItemDef pItem, String pUriRes);
}
