package eu.velvevo.orient.utils;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Hash map that, once recording is started, remembers the values it held at that time and the
 * entries removed since.
 */
public class RecordableHashMap<K, V> extends AbstractMap<K, V> implements IRecordableMap<K, V> {

  /**
   * Entry of the map; fOriginalValue is the value held when recording started (null if added since).
   */
  public static class Entry<K, V> extends SimpleEntry<K, V> implements IRecordableMapEntry<K, V> {
    protected V fOriginalValue;

    protected Entry(K pKey, V pValue) {
      super(pKey, pValue);
    }

    @Override
    public V getOriginalValue() {
      return fOriginalValue;
    }
  }

  protected final HashMap<K, Entry<K, V>> fMap;

  /** Original entries removed since recording started; null when not recording. */
  protected List<Map.Entry<K, V>> fRemoved;

  public RecordableHashMap() {
    fMap = new HashMap<>();
  }

  public RecordableHashMap(int pInitialCapacity, float pLoadFactor) {
    fMap = new HashMap<>(pInitialCapacity, pLoadFactor);
  }

  /**
   * Returns the entry whose key equals pKey, so the stored key itself can be read back.
   */
  public Entry<K, V> getEntry(Object pKey) {
    return fMap.get(pKey);
  }

  @Override
  public int size() {
    return fMap.size();
  }

  @Override
  public boolean containsKey(Object pKey) {
    return fMap.containsKey(pKey);
  }

  @Override
  public V get(Object pKey) {
    Entry<K, V> vE = fMap.get(pKey);
    return vE == null ? null : vE.getValue();
  }

  @Override
  public V put(K pKey, V pValue) {
    Entry<K, V> vE = fMap.get(pKey);
    if (vE != null) return vE.setValue(pValue);
    fMap.put(pKey, new Entry<>(pKey, pValue));
    return null;
  }

  @Override
  public V remove(Object pKey) {
    Object vOld = removeKeyOrNULL(pKey);
    return vOld == NULL ? null : (V) vOld;
  }

  @Override
  public Object removeKeyOrNULL(Object pKey) {
    Entry<K, V> vE = fMap.remove(pKey);
    if (vE == null) return NULL;
    onRemoved(vE);
    return vE.getValue();
  }

  @Override
  public void clear() {
    for (Entry<K, V> vE : fMap.values()) onRemoved(vE);
    fMap.clear();
  }

  @Override
  public Set<Map.Entry<K, V>> entrySet() {
    return new AbstractSet<Map.Entry<K, V>>() {
      @Override
      public int size() {
        return fMap.size();
      }

      @Override
      public Iterator<Map.Entry<K, V>> iterator() {
        final Iterator<Entry<K, V>> vIt = fMap.values().iterator();
        return new Iterator<Map.Entry<K, V>>() {
          Entry<K, V> fLast;

          @Override
          public boolean hasNext() {
            return vIt.hasNext();
          }

          @Override
          public Map.Entry<K, V> next() {
            return fLast = vIt.next();
          }

          @Override
          public void remove() {
            vIt.remove();
            onRemoved(fLast);
          }
        };
      }
    };
  }

  @Override
  public void startRecording() {
    fRemoved = new ArrayList<>();
    for (Entry<K, V> vE : fMap.values()) vE.fOriginalValue = vE.getValue();
  }

  @Override
  public void resetRecording() {
    fRemoved = null;
    for (Entry<K, V> vE : fMap.values()) vE.fOriginalValue = null;
  }

  /**
   * Original entries removed since recording started; a replaced original stays readable through
   * its entry's getOriginalValue().
   */
  @Override
  public Iterator<Map.Entry<K, V>> getRemovedOriginalEntries() {
    return fRemoved == null ? new ArrayList<Map.Entry<K, V>>().iterator() : fRemoved.iterator();
  }

  protected void onRemoved(Entry<K, V> pEntry) {
    if (fRemoved != null && pEntry.fOriginalValue != null) fRemoved.add(new SimpleImmutableEntry<>(pEntry.getKey(), pEntry.fOriginalValue));
  }
}
