/*
 * Exposes a lazily created RecordableHashMap as a Map whose reads delegate directly and whose
 * mutators call setDirty, which propagates to the owner. Key, value and entry views are
 * unmodifiable, so changes must pass through these methods to be marked dirty. When a dirty map's
 * state is saved, unsetDirty resets and restarts the map's change recording. An owned value can
 * also ask to be removed through the "removeThisValue" event.
 */
package eu.velvevo.orient.recordstruct.value;

import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueOwner;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.utils.IRecordableMap;
import eu.velvevo.orient.utils.RecordableHashMap;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public abstract class ValueMapAbstract<M extends Map<K, V>, K, V> extends ValueWrappedObjectLazyAbstract<M> implements Map<K, V> {

  protected ValueMapAbstract() {
  }

  protected ValueMapAbstract(IValueOwner pOwner) {
    super(pOwner);
  }

  protected ValueMapAbstract(StructReader pBuffer, int pPosition, int pLen, IValueOwner pOwner) {
    super(pBuffer, pPosition, pLen, pOwner);
  }

  @Override
  public void clear() {
    // An already-empty map returns early, so clear() on it does not mark the value or its owner
    // dirty.
    if(getUnderlying().isEmpty()) {
      return;
    }
    getUnderlying().clear();
    setDirty();
  }

  @Override
  public boolean containsKey(Object pKey) {
    return getUnderlying().containsKey(pKey);
  }

  @Override
  public boolean containsValue(Object pValue) {
    return getUnderlying().containsValue(pValue);
  }

  @Override
  public Set<Entry<K, V>> entrySet() {
    // Wrapped read-only so no change can bypass setDirty; the views still reflect later changes to
    // the map.
    return Collections.unmodifiableSet(getUnderlying().entrySet());
  }

  @Override
  public V get(Object pKey) {
    return getUnderlying().get(pKey);
  }

  @Override
  public boolean isEmpty() {
    return getUnderlying().isEmpty();
  }

  @Override
  public Set<K> keySet() {
    return Collections.unmodifiableSet(getUnderlying().keySet());
  }

  @Override
  public V put(K pKey, V pValue) {
    // Dirty is set before the put and even when the same value is stored again.
    setDirty();
    return getUnderlying().put(pKey, pValue);
  }

  @Override
  public void putAll(Map<? extends K, ? extends V> pM) {
    setDirty();
    getUnderlying().putAll(pM);
  }

  @Override
  public V remove(Object pKey) {
    // The cast relies on createUnderlying building a RecordableHashMap. The NULL sentinel marks an
    // absent key, so a key mapped to null still counts as a removal and marks the map dirty.
    Object vOld = ((IRecordableMap)getUnderlying()).removeKeyOrNULL(pKey);
    if(vOld != IRecordableMap.NULL) {
      setDirty();
      return (V)vOld;
    }
    return null;
  }

  @Override
  public int size() {
    return getUnderlying().size();
  }

  @Override
  public Collection<V> values() {
    return Collections.unmodifiableCollection(getUnderlying().values());
  }

  @Override
  public Object onOwnedValueEvent(String pEvent, IValue pOwnedValue, Object pParams) {
    // Removes only the first entry whose value is the same instance as pOwnedValue, then returns
    // TRUE; otherwise, or for any other event, returns null.
    if(pEvent.equals("removeThisValue")) {
      M vUnderlying = getUnderlying();
      Iterator<V> vIt = vUnderlying.values().iterator();
      while(vIt.hasNext()) {
        if(vIt.next() == pOwnedValue) {
          vIt.remove();
          setDirty();
          return Boolean.TRUE;
        }
      }
    }
    return null;
  }

  @Override
  protected void createUnderlying() {
    fPojo = (M)new RecordableHashMap<K, V>();
  }

  protected void createUnderlying(int pDefaultSize) {
    // On est prevu pour pouvoir accepter pDefaultSize elements sans être forcé de resize
    // (on ne peut pas faire d'appel direct au new sur M, car si on prend la Map Interface
    // il n'y aura pas de constructeurs acceptant une int)
    fPojo = (M)new RecordableHashMap<K, V>(Math.max(16, (int)(pDefaultSize / 0.7F)), 0.75f);
  }

  @Override
  protected void unsetDirty() {
    if(fDirty) {
      fDirty = false;
      if(fPojo != null) {
        IRecordableMap<K, V> vPojo = (IRecordableMap<K, V>)fPojo;
        // Restarting with a fresh recording makes changes after a save tracked from a clean state;
        // skipped while the map was never created.
        vPojo.resetRecording();
        vPojo.startRecording();
      }
    }
  }
}
