package eu.velvevo.orient.utils;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Tree map that, once recording is started, remembers the entries it held then and removed or
 * replaced since.
 */
public class RecordableTreeMap<K, V> extends TreeMap<K, V> implements IRecordableMap<K, V> {

  /** Original entries removed or replaced since recording started; null when not recording. */
  protected Map<K, V> fRemovedEntries;

  /** Keys added since recording started, whose removal is not recorded. */
  protected Set<Object> fAddedKeys;

  public RecordableTreeMap() {
  }

  public RecordableTreeMap(Comparator<? super K> pComparator) {
    super(pComparator);
  }

  @Override
  public V put(K pKey, V pValue) {
    if (fAddedKeys != null && !containsKey(pKey)) fAddedKeys.add(pKey);
    V vOld = super.put(pKey, pValue);
    // The value an original key held is recorded as removed when it is replaced (once), under the
    // key object the map keeps.
    if (fAddedKeys != null && vOld != pValue && !fAddedKeys.contains(pKey)) fRemovedEntries.putIfAbsent(ceilingKey(pKey), vOld);
    return vOld;
  }

  @Override
  public V remove(Object pKey) {
    Object vOld = removeKeyOrNULL(pKey);
    return vOld == NULL ? null : (V) vOld;
  }

  @Override
  public Object removeKeyOrNULL(Object pKey) {
    if (!containsKey(pKey)) return NULL;
    V vOld = super.remove(pKey);
    onRemoved((K) pKey, vOld);
    return vOld;
  }

  @Override
  public void clear() {
    if (fRemovedEntries != null) {
      for (Map.Entry<K, V> vE : entrySet()) onRemoved(vE.getKey(), vE.getValue());
    }
    super.clear();
  }

  @Override
  public void startRecording() {
    fRemovedEntries = new TreeMap<>(comparator());
    fAddedKeys = new HashSet<>();
  }

  @Override
  public void resetRecording() {
    fRemovedEntries = null;
    fAddedKeys = null;
  }

  /**
   * Original entries removed or replaced since recording started (each with its original value),
   * or null when not recording.
   */
  public Map<K, V> getRemovedEntries() {
    return fRemovedEntries;
  }

  @Override
  public Iterator<Map.Entry<K, V>> getRemovedOriginalEntries() {
    return fRemovedEntries == null ? Collections.<Map.Entry<K, V>>emptyIterator() : fRemovedEntries.entrySet().iterator();
  }

  protected void onRemoved(K pKey, V pValue) {
    // A key added since recording started was not in the original state.
    if (fRemovedEntries != null && !fAddedKeys.remove(pKey) && !fRemovedEntries.containsKey(pKey)) fRemovedEntries.put(pKey, pValue);
  }
}
