package eu.velvevo.wsp.item;

import com.velvevo.m.bdp.item.IHWorkspace;

/**
 * Definition of an item: where it is (workspace, uri) and of which type.
 */
public interface IItemDef {

  /** Uri of an item that is not in a workspace (compared by reference). */
  public static final String URI_NULL = new String("");

  public IHWorkspace getWorkspace();

  public String getUri();

  /** @return the key of the item type (see IHWorkspace.hGetItemType). */
  public String getUriSs();

  /** @return the code of the item: the last name of its uri. */
  public String hGetCode();
}
