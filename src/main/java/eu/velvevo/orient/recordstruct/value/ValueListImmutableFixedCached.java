/*
 * Keeps a per-index cache in front of a fixed-size immutable list, so each entry is unmarshalled
 * at most once while its cached value stays non-null. Reads go through the cache and call
 * unmarshallEntry only on a miss. Writes store into the cache first and then call marshallEntry.
 * Before the buffer is isolated for updates, every cached slot is cleared.
 */
package eu.velvevo.orient.recordstruct.value;

import eu.velvevo.orient.recordstruct.IValueOwner;
import eu.velvevo.orient.recordstruct.impl.StructReader;

import java.util.List;

/**
 * Liste immuable qui garde en cache les entrées déjà désérialisées.
 */
public abstract class ValueListImmutableFixedCached<E> extends ValueListImmutableFixed<E> {

  /**
   * Created lazily with fSize + 10 slots. A null slot means "not read yet", so an entry whose
   * value is null is unmarshalled again on every read.
   */
  protected E[] fCache;

  public ValueListImmutableFixedCached(int pCapacity, IValueOwner pOwner) {super(pCapacity, pOwner);}

  public ValueListImmutableFixedCached(IValueOwner pOwner) {super(pOwner);}

  public ValueListImmutableFixedCached(List pValue, IValueOwner pOwner) {super(pValue, pOwner);}

  public ValueListImmutableFixedCached(StructReader pReader, int pLen, IValueOwner pOwner) {super(pReader, pLen, pOwner);}

  @Override
  public boolean isConcurrentReadAccessAware() {
    // readEntry writes into fCache even on reads, so concurrent readers are not supported.
    return false;
  }

  @Override
  protected void isolateBufferForUpdates(int pMinCapacity) {
    // Clearing keeps the array's length but drops every cached entry, so later reads unmarshall
    // again from the isolated buffer.
    if(fCache != null) {
      for(int i = 0; i < fCache.length; i++) {
        fCache[i] = null;
      }
    }
    super.isolateBufferForUpdates(pMinCapacity);
  }

  @Override
  protected final E readEntry(int pIndex) {
    if(fCache == null) {
      fCache = (E[])new Object[fSize + 10];
    }
    else if(fCache.length < pIndex + 1) {
      E[] vNew = (E[])new Object[fSize + 10];
      System.arraycopy(fCache, 0, vNew, 0, fCache.length);
      fCache = vNew;
    }
    E vValue = fCache[pIndex];
    if(vValue != null) {
      return vValue;
    }
    vValue = unmarshallEntry(pIndex);
    fCache[pIndex] = vValue;
    return vValue;
  }

  @Override
  protected void writeEntry(E pElt, int pIndex) {
    if(fCache == null) {
      fCache = (E[])new Object[fSize + 10];
    }
    else if(fCache.length < pIndex + 1) {
      E[] vNew = (E[])new Object[fSize + 10];
      System.arraycopy(fCache, 0, vNew, 0, fCache.length);
      fCache = vNew;
    }
    fCache[pIndex] = pElt;
    marshallEntry(pElt, pIndex);
  }

  protected abstract E unmarshallEntry(int pIndex);

  protected abstract void marshallEntry(E pElt, int pIndex);
}
