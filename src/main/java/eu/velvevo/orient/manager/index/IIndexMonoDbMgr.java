package eu.velvevo.orient.manager.index;

import com.orientechnologies.common.collection.ONavigableMap;

import eu.velvevo.orient.manager.IDbManager;

/**
 * Single-value index: each key maps to at most one value. Writes made inside a database
 * transaction take effect only at commit.
 */
public interface IIndexMonoDbMgr<K,V> extends IDbManager{
  /**
   * Get current entry for index key pKey.
   * 
   * @return the current entry for index key pKey or null if there's no entry.
   */
  public V get(K pKey);
  
  /**
   * Put a new entry in index. If there's a current entry for pKey it is replaced.
   * @param pKey the key in index.
   * @param pValue the value to store in index.
   */
  public void put(K pKey, V pValue);

  /**
   * Remove a entry from index.
   * In transaction it always works. In no transaction if key is not present nothing is done but no exception.
   * @param pKey the key in index.
   */
  public void remove(K pKey);
  
  /**
   * Update an entry in index only if current entry is equals to pExpectedCurrentValue. 
   * If no corresponding entry is fond in index and pExpectedCurrentValue is null, pValue is put in index.
   * If corresponding entry is equals to pExpectedCurrentValue pValue replace current entry. 
   * If corresponding entry is not equals, or null, to pExpectedCurrentValue a OConcurrentModificationException is raised.
   * In transaction the update is effective only at commit and raise an OConcurrentModificationException if the test is false.
   * @param pKey the key in index.
   * @param pValue the new value in index.
   * @param pExpectedCurrentValue the expected current value in index.
   */
  public void put(K pKey, V pValue, V pExpectedCurrentValue);

  /**
   * Update an entry in index only if current entry is equals to pExpectedCurrentValue. Remove is equals to put null in update.
   * If no corresponding entry is fond in index and pExpectedCurrentValue is null, remove is done.
   * If corresponding entry is equals to pExpectedCurrentValue entry is removed. 
   * If corresponding entry is not equals, or null, to pExpectedCurrentValue a OConcurrentModificationException is raised.
   * In transaction the update is effective only at commit and raise an OConcurrentModificationException if the test is false.
   * @param pKey the key in index.
   * @param pExpectedCurrentValue the expected current value in index.
   */
  public void remove(K pKey, V pExpectedCurrentValue);
    
  /**
   * Read-only view of what has been applied to the stored index. Changes still buffered in an open
   * transaction are not visible here.
   */
  public ONavigableMap<K,V> getCommitedMap();

}
