/*
 * Sorted variant of StructMap: it sets fSorted, so its ValueMap keeps entries in a
 * RecordableTreeMap ordered by VALUE_COMPARATOR. It overrides newValue, so toValue and readValue
 * both produce ValueSortedMap. That class exposes the SortedMap operations by delegating to the
 * underlying tree, wrapping each view read-only. StructSortedDic reuses it with String keys.
 */
package eu.velvevo.orient.recordstruct.lib.base;

import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueOwner;
import eu.velvevo.orient.recordstruct.impl.StructReader;

import java.util.Collections;
import java.util.Comparator;
import java.util.SortedMap;

/**
 * Struct of ValueSortedMap: a map from values to values, sorted by the natural order of the keys.
 */
public class StructSortedMap extends StructMap {

  public StructSortedMap(int pCoreStructId) {
    // Value keys, sorted.
    super(pCoreStructId, true, false);
  }

  /**
   * String keys are chosen by StructSortedDic, which passes true.
   */
  protected StructSortedMap(int pCoreStructId, boolean pStringKeys) {
    super(pCoreStructId, true, pStringKeys);
  }

  @Override
  protected <K, V extends IValue<?>> ValueMap<K, V> newValue(StructReader pReader, int pLen, IValueOwner pOwner) {
    return new ValueSortedMap<>(this, pReader, pLen, pOwner);
  }

  /**
   * Sorted map value; the views are read-only so that changes go through the value.
   */
  public static class ValueSortedMap<K, V extends IValue<?>> extends ValueMap<K, V> implements SortedMap<K, V> {

    public ValueSortedMap(StructSortedMap pStruct, StructReader pReader, int pLen, IValueOwner pOwner) {
      super(pStruct, pReader, pLen, pOwner);
    }

    protected SortedMap<K, V> getSorted() {
      // The cast holds because this value is only built by StructSortedMap, whose fSorted flag
      // makes createUnderlying create a RecordableTreeMap.
      return (SortedMap<K, V>) getUnderlying();
    }

    @Override
    public Comparator<? super K> comparator() {
      return getSorted().comparator();
    }

    @Override
    public SortedMap<K, V> subMap(K pFromKey, K pToKey) {
      // The view follows SortedMap rules: the from-key is inclusive, the to-key is exclusive, and
      // ordering comes from the tree's comparator.
      return Collections.unmodifiableSortedMap(getSorted().subMap(pFromKey, pToKey));
    }

    @Override
    public SortedMap<K, V> headMap(K pToKey) {
      return Collections.unmodifiableSortedMap(getSorted().headMap(pToKey));
    }

    @Override
    public SortedMap<K, V> tailMap(K pFromKey) {
      return Collections.unmodifiableSortedMap(getSorted().tailMap(pFromKey));
    }

    @Override
    public K firstKey() {
      // Follows the SortedMap contract, so an empty map throws NoSuchElementException here and in
      // lastKey.
      return getSorted().firstKey();
    }

    @Override
    public K lastKey() {
      return getSorted().lastKey();
    }
  }
}
