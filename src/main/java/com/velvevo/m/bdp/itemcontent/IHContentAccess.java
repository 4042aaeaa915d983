package com.velvevo.m.bdp.itemcontent;

import com.velvevo.m.bdp.module.save.HStreamHandler;
import com.velvevo.m.bdp.transaction.IHTransaction;

import eu.velvevo.wsp.item.IItem;
import eu.velvevo.wsp.item.IItemDef;

import java.io.InputStream;
import java.util.List;

/**
 * Access to the content of the items. A resource is given by its uri in the item ("/a.xml"); null or "" is the item
 * itself.
 */
public interface IHContentAccess {

  /** Resolves the paths of a stream of unknown origin to paths of the workspace before it is read. */
  public void tryResolvePathsOnUknownStream(IItem pItem, String pUriRes, HStreamHandler pStreamHandler) throws Exception;

  /** Writes the content of a resource; nothing is written if pIn is null. */
  public void hWrite(IItem pItem, String pUriRes, InputStream pIn, IHTransaction pTrans) throws Exception;

  /** @return the content of a resource, null if it is not a file. */
  public InputStream hReadStream(IItemDef pItemDef, String pUriRes, Object pOptions, Object pTrans) throws Exception;

  /** Makes the item a folder of resources; its former content becomes the resource "/" + pCode. */
  public void hTransformItem2MultiRes(IItemDef pItemDef, IHTransaction pTrans, String pCode) throws Exception;

  /** @return the resource, null if it does not exist. */
  public IHResourceDef hGetResourceDef(IItemDef pItemDef, String pUriRes, Object pOptions, Object pTrans) throws Exception;

  /** Appends the uris of the resources (files, and folders if pWithFolders) of the item to pList. */
  public void hListUriRes(List<String> pList, IItemDef pItemDef, Object pOptions, boolean pWithFolders, Object pTrans) throws Exception;
}
