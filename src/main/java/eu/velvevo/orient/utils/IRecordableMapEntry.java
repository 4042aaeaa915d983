/*
 * Map entry that also exposes an original value through getOriginalValue.
 */
package eu.velvevo.orient.utils;

import java.util.Map;

public interface IRecordableMapEntry<K, V> extends Map.Entry<K, V> {
  public V getOriginalValue();
}
