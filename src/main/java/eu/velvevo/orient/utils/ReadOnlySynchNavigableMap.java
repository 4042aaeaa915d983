/*
 * Adds ONavigableMap navigation to the locked read-only map. Each single lookup, such as
 * ceilingEntry, floorKey or lastEntry, runs under the shared lock, while range and descending
 * views come back wrapped again with the same lock. The parent class holds the backing map as a
 * plain Map and the code casts it back; the constructor makes the cast valid by accepting only an
 * ONavigableMap. The poll methods throw, since taking the first or last entry would mutate the
 * map.
 */
package eu.velvevo.orient.utils;

import com.orientechnologies.common.collection.ONavigableMap;
import com.orientechnologies.common.collection.ONavigableSet;

import java.util.Comparator;
import java.util.Map;
import java.util.SortedMap;
import java.util.concurrent.locks.Lock;

public class ReadOnlySynchNavigableMap<K, V> extends ReadOnlySynchMap<K, V> implements ONavigableMap<K, V> {

  protected volatile ONavigableSet<K> fDescendingKeySet;
  /**
   * Both descending views are built on first use and then reused, like the parent's cached views.
   */
  protected volatile ReadOnlySynchNavigableMap<K, V> fDescendingMap;

  public ReadOnlySynchNavigableMap(ONavigableMap<K, V> pMap, Lock pLock) {
    super(pMap, pLock);
  }

  @Override
  public Map.Entry<K, V> ceilingEntry(K pKey) {
    fLock.lock();
    try {
      return ((ONavigableMap<K, V>)fMap).ceilingEntry(pKey);
    } finally {
      fLock.unlock();
    }
  }

  @Override
  public K ceilingKey(K pKey) {
    fLock.lock();
    try {
      return ((ONavigableMap<K, V>)fMap).ceilingKey(pKey);
    } finally {
      fLock.unlock();
    }
  }

  @Override
  public Comparator<? super K> comparator() {
    // The comparator is read without the lock.
    return ((ONavigableMap<K, V>)fMap).comparator();
  }

  @Override
  public ONavigableSet<K> descendingKeySet() {
    if(fDescendingKeySet == null)
      fDescendingKeySet = new ReadOnlySynchNavigableSet<K>(((ONavigableMap<K, V>)fMap).descendingKeySet(), fLock);
    return fDescendingKeySet;
  }

  @Override
  public ONavigableMap<K, V> descendingMap() {
    if(fDescendingMap == null)
      fDescendingMap = new ReadOnlySynchNavigableMap<K, V>(((ONavigableMap<K, V>)fMap).descendingMap(), fLock);
    return fDescendingMap;
  }

  @Override
  public Map.Entry<K, V> firstEntry() {
    fLock.lock();
    try {
      return ((ONavigableMap<K, V>)fMap).firstEntry();
    } finally {
      fLock.unlock();
    }
  }

  @Override
  public K firstKey() {
    fLock.lock();
    try {
      return ((ONavigableMap<K, V>)fMap).firstKey();
    } finally {
      fLock.unlock();
    }
  }

  @Override
  public Map.Entry<K, V> floorEntry(K pKey) {
    fLock.lock();
    try {
      return ((ONavigableMap<K, V>)fMap).floorEntry(pKey);
    } finally {
      fLock.unlock();
    }
  }

  @Override
  public K floorKey(K pKey) {
    fLock.lock();
    try {
      return ((ONavigableMap<K, V>)fMap).floorKey(pKey);
    } finally {
      fLock.unlock();
    }
  }

  @Override
  public ONavigableMap<K, V> headMap(K pToKey, boolean pInclusive) {
    // Range views are rebuilt on every call and not cached, and the backing sub-map is created
    // without taking the lock.
    return new ReadOnlySynchNavigableMap<K, V>(((ONavigableMap<K, V>)fMap).headMap(pToKey, pInclusive), fLock);
  }

  @Override
  public SortedMap<K, V> headMap(K pToKey) {
    // The SortedMap forms follow its bounds: headMap(to) excludes to, subMap(from, to) includes
    // from and excludes to, and tailMap(from) includes from. With keys 1, 2, 3: headMap(2) gives
    // 1, subMap(1, 3) gives 1 and 2, and tailMap(2) gives 2 and 3.
    return new ReadOnlySynchNavigableMap<K, V>(((ONavigableMap<K, V>)fMap).headMap(pToKey, false), fLock);
  }

  @Override
  public Map.Entry<K, V> higherEntry(K pKey) {
    fLock.lock();
    try {
      return ((ONavigableMap<K, V>)fMap).higherEntry(pKey);
    } finally {
      fLock.unlock();
    }
  }

  @Override
  public K higherKey(K pKey) {
    fLock.lock();
    try {
      return ((ONavigableMap<K, V>)fMap).higherKey(pKey);
    } finally {
      fLock.unlock();
    }
  }

  @Override
  public Map.Entry<K, V> lastEntry() {
    fLock.lock();
    try {
      return ((ONavigableMap<K, V>)fMap).lastEntry();
    } finally {
      fLock.unlock();
    }
  }

  @Override
  public K lastKey() {
    fLock.lock();
    try {
      return ((ONavigableMap<K, V>)fMap).lastKey();
    } finally {
      fLock.unlock();
    }
  }

  @Override
  public Map.Entry<K, V> lowerEntry(K pKey) {
    fLock.lock();
    try {
      return ((ONavigableMap<K, V>)fMap).lowerEntry(pKey);
    } finally {
      fLock.unlock();
    }
  }

  @Override
  public K lowerKey(K pKey) {
    fLock.lock();
    try {
      return ((ONavigableMap<K, V>)fMap).lowerKey(pKey);
    } finally {
      fLock.unlock();
    }
  }

  @Override
  public ONavigableSet<K> navigableKeySet() {
    // Builds a new wrapper on each call, unlike descendingKeySet, which is cached.
    return new ReadOnlySynchNavigableSet<K>(((ONavigableMap<K, V>)fMap).navigableKeySet(), fLock);
  }

  public Map.Entry<K, V> pollFirstEntry() {
    throw new UnsupportedOperationException();
  }

  public Map.Entry<K, V> pollLastEntry() {
    throw new UnsupportedOperationException();
  }

  @Override
  public ONavigableMap<K, V> subMap(K pFromKey, boolean pFromInclusive, K pToKey, boolean pToInclusive) {
    return new ReadOnlySynchNavigableMap<K, V>(((ONavigableMap<K, V>)fMap).subMap(pFromKey, pFromInclusive, pToKey, pToInclusive), fLock);
  }

  @Override
  public SortedMap<K, V> subMap(K pFromKey, K pToKey) {
    // Uses the same bound translation as headMap(to): from is inclusive and to is exclusive.
    return new ReadOnlySynchNavigableMap<K, V>(((ONavigableMap<K, V>)fMap).subMap(pFromKey, true, pToKey, false), fLock);
  }

  @Override
  public ONavigableMap<K, V> tailMap(K pFromKey, boolean pInclusive) {
    return new ReadOnlySynchNavigableMap<K, V>(((ONavigableMap<K, V>)fMap).tailMap(pFromKey, pInclusive), fLock);
  }

  @Override
  public SortedMap<K, V> tailMap(K pFromKey) {
    return new ReadOnlySynchNavigableMap<K, V>(((ONavigableMap<K, V>)fMap).tailMap(pFromKey, true), fLock);
  }

}
