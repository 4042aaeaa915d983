/*
 * Read-only map over a backing map: every lookup, size, equals and hashCode call runs under the
 * shared lock, and put, putAll, remove and clear throw UnsupportedOperationException. The key,
 * entry and value views are wrapped once in read-only collections that use the same lock, then
 * reused. Because they wrap the backing map's own views, they follow later changes to it.
 */
package eu.velvevo.orient.utils;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;

public class ReadOnlySynchMap<K, V> implements Map<K, V> {

  protected Lock fLock;
  protected Map<K, V> fMap;
  /**
   * Cached lazily on first request; volatile makes a built wrapper visible to other threads
   * without holding the lock.
   */
  protected volatile Set<java.util.Map.Entry<K, V>> fEntrySet;
  protected volatile Set<K> fKeySet;
  protected volatile Collection<V> fValues;

  public ReadOnlySynchMap(Map<K, V> pMap, Lock pLock) {
    fMap = pMap;
    fLock = pLock;
  }

  @Override
  public void clear() {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean containsKey(Object pKey) {
    fLock.lock();
    try {
      return fMap.containsKey(pKey);
    } finally {
      fLock.unlock();
    }
  }

  @Override
  public boolean containsValue(Object pValue) {
    fLock.lock();
    try {
      return fMap.containsValue(pValue);
    } finally {
      fLock.unlock();
    }
  }

  @Override
  public Set<java.util.Map.Entry<K, V>> entrySet() {
    // The null check is not locked, so two threads may each build a wrapper; both wrap the same
    // view with the same lock, and the last write is kept.
    if(fEntrySet == null)
      fEntrySet = new ReadOnlySynchSet<java.util.Map.Entry<K, V>>(fMap.entrySet(), fLock);
    return fEntrySet;
  }

  @Override
  public V get(Object pKey) {
    fLock.lock();
    try {
      return fMap.get(pKey);
    } finally {
      fLock.unlock();
    }
  }

  @Override
  public boolean isEmpty() {
    fLock.lock();
    try {
      return fMap.isEmpty();
    } finally {
      fLock.unlock();
    }
  }

  @Override
  public Set<K> keySet() {
    if(fKeySet == null)
      fKeySet = new ReadOnlySynchSet<K>(fMap.keySet(), fLock);
    return fKeySet;
  }

  @Override
  public V put(K pKey, V pValue) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void putAll(Map<? extends K, ? extends V> pM) {
    throw new UnsupportedOperationException();
  }

  @Override
  public V remove(Object pKey) {
    throw new UnsupportedOperationException();
  }

  @Override
  public int size() {
    fLock.lock();
    try {
      return fMap.size();
    } finally {
      fLock.unlock();
    }
  }

  @Override
  public Collection<V> values() {
    if(fValues == null)
      fValues = new ReadOnlySynchCollection<V>(fMap.values(), fLock);
    return fValues;
  }

  @Override
  public boolean equals(Object pO) {
    fLock.lock();
    try {
      return fMap.equals(pO);
    } finally {
      fLock.unlock();
    }
  }

  @Override
  public int hashCode() {
    fLock.lock();
    try {
      return fMap.hashCode();
    } finally {
      fLock.unlock();
    }
  }

}
