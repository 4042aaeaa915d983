package eu.velvevo.orient.utils;

import java.util.Iterator;
import java.util.Map;

public interface IRecordableMap<K, V> extends Map<K, V> {
  /**
   * Sentinel returned by removeKeyOrNULL, so a key bound to null can be told apart from an absent
   * key.
   */
  public static final Object NULL = new Object();
  
  public void startRecording();

  public void resetRecording();
  
  /**
   * Entries present when recording started and removed since then. RecordableTreeMap also gives
   * those whose value was replaced (with the original value); RecordableHashMap does not, its
   * entries give the replaced original through IRecordableMapEntry.getOriginalValue().
   */
  public Iterator<Entry<K, V>> getRemovedOriginalEntries();
  
  /**
   * remove et retourne null si la clef est inexistante, ou NULL ou la valeur.
   * 
   * @param key
   * @return
   */
  public Object removeKeyOrNULL(Object key);
}
