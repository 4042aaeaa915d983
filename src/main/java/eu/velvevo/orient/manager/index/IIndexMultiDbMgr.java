package eu.velvevo.orient.manager.index;

import eu.velvevo.orient.manager.IDbManager;

import java.util.Collection;

/**
 * Multi-value index: a key can hold several distinct values. Adding a value the key already holds
 * changes nothing.
 */
public interface IIndexMultiDbMgr<K,V> extends IDbManager{
  /**
   * Get all pValues entries for index key pKey.
   * @param pKey the key in index.
   * @return the pValues for index key pKey or null if there's no entries.
   */
  public Collection<V> get(K pKey);
  
  /**
   * Add a pValue in index for pKey. If the entry already exist nothing is done.
   * @param pKey the key in index.
   * @param pValue the value toadd in index.
   */
  public void add(K pKey, V pValue);
  
  /**
   * Remove a pValue in index for pKey.
   * In transaction always works. In no transaction if the entry does not exists nothing is done but no exception.
   * @param pKey the key in index.
   */
  public void remove(K pKey, V pValue);

}
