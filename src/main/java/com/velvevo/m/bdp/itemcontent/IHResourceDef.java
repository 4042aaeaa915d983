package com.velvevo.m.bdp.itemcontent;

/**
 * Existing resource of an item (or the item itself).
 */
public interface IHResourceDef {

  public boolean hIsFolder() throws Exception;

  public long hGetLength() throws Exception;
}
