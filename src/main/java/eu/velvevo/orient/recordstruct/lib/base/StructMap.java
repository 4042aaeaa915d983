/*
 * Turns Map pojos into ValueMap values and reads and writes them in the struct stream. The two
 * flags set by the constructor, fSorted and fStringKeys, drive the nested ValueMap: they pick the
 * underlying map (a tree ordered by StructSortedSet.VALUE_COMPARATOR or the base default), decide
 * whether keys are Strings or values, and set how removed entries are persisted. ValueMap attaches
 * keys and values to itself on put. It passes persist steps, visitors and events down to every
 * value key and entry value. readFromStream fills the map and only then starts recording, so
 * onPersist later sees just the removals and replacements made after loading.
 */
package eu.velvevo.orient.recordstruct.lib.base;

import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.IStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueOwner;
import eu.velvevo.orient.recordstruct.IValueVisitor.Result;
import eu.velvevo.orient.recordstruct.IValueVisitor;
import eu.velvevo.orient.recordstruct.impl.IStructWriter;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.struct.ConversionException;
import eu.velvevo.orient.recordstruct.struct.StructAbstract;
import eu.velvevo.orient.recordstruct.struct.StructProvider;
import eu.velvevo.orient.recordstruct.value.ValueMapAbstract;
import eu.velvevo.orient.utils.IRecordableMap;
import eu.velvevo.orient.utils.IRecordableMapEntry;
import eu.velvevo.orient.utils.RecordableTreeMap;

import java.util.Iterator;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Map.Entry;

/**
 * Struct of ValueMap: a hash map from values to values. Subclasses keep the keys sorted by
 * StructSortedSet.VALUE_COMPARATOR (StructSortedMap) or use String keys (StructSortedDic).
 */
public class StructMap extends StructAbstract<StructMap.ValueMap<?, ?>> {

  /**
   * When true, ValueMap keeps its entries in a RecordableTreeMap, and onPersist treats a removed
   * original entry whose key object is still in the map as a replaced value only.
   */
  protected boolean fSorted;
  /**
   * When true, keys are plain Strings: toValue uses toString(), and the stream stores them with
   * addAsString/getAsString. Otherwise keys are values owned by the map.
   */
  protected boolean fStringKeys;

  /**
   * The public form gives an unsorted map with value keys; subclasses use the protected
   * constructor to set the flags.
   */
  public StructMap(int pCoreStructId) {
    this(pCoreStructId, false, false);
  }

  protected StructMap(int pCoreStructId, boolean pSorted, boolean pStringKeys) {
    // The length is dynamic because the serialized size grows with the number and size of the
    // entries.
    super(pCoreStructId, LENGTH_DYNAMIC, null);
    fSorted = pSorted;
    fStringKeys = pStringKeys;
  }

  @Override
  public ValueMap<?, ?> toValue(Object pPojo, IValueOwner pOwner) {
    // A null pojo yields an empty map; any non-Map pojo raises ConversionException.
    if (pPojo != null && !(pPojo instanceof Map))
      throw new ConversionException(this, pPojo);
    // The reader is null, so the value starts empty and dirty. Because newValue is overridable,
    // StructSortedMap gets a ValueSortedMap here too.
    ValueMap<Object, IValue<?>> vValue = newValue(null, 0, pOwner);
    if (pPojo != null) {
      for (Entry<?, ?> vEntry : ((Map<?, ?>) pPojo).entrySet()) {
        Object vKey = vEntry.getKey();
        // Each value, and each key unless keys are Strings, is converted by StructProvider with
        // vValue as owner; put then attaches both.
        vValue.put(fStringKeys ? vKey.toString() : StructProvider.newValue(vKey, vValue), StructProvider.newValue(vEntry.getValue(), vValue));
      }
    }
    return vValue;
  }

  @Override
  public ValueMap<?, ?> readValue(StructReader pReader, int pLen, IValueOwner pOwner) {
    // The reader and its current position are handed to ValueMapAbstract; the entries themselves
    // are parsed by ValueMap.readFromStream.
    return newValue(pReader, pLen, pOwner);
  }

  /**
   * Single factory used by both toValue and readValue, so a subclass changes the value class in
   * one place.
   */
  protected <K, V extends IValue<?>> ValueMap<K, V> newValue(StructReader pReader, int pLen, IValueOwner pOwner) {
    return new ValueMap<>(this, pReader, pLen, pOwner);
  }

  /**
   * Map whose values (and keys, unless String keys) are values owned by this map.
   */
  public static class ValueMap<K, V extends IValue<?>> extends ValueMapAbstract<Map<K, V>, K, V> {

    /**
     * Read for its fSorted and fStringKeys flags by every method below that depends on the map
     * kind.
     */
    protected StructMap fStruct;

    /** pReader null gives a new empty map. */
    public ValueMap(StructMap pStruct, StructReader pReader, int pLen, IValueOwner pOwner) {
      // Without a reader the start position is 0.
      super(pReader, pReader != null ? pReader.getPosition() : 0, pLen, pOwner);
      fStruct = pStruct;
      // A new map is dirty so its first save persists all entries; a map read from a stream stays
      // clean until changed.
      fDirty = pReader == null;
    }

    @Override
    public IStruct getStruct() {
      return fStruct;
    }

    @Override
    public V put(K pKey, V pValue) {
      // Only value keys are attached; String keys have no owner.
      if (pKey instanceof IValue)
        ((IValue<?>) pKey).attach(this);
      pValue.attach(this);
      return super.put(pKey, pValue);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <RET extends IValue<Map<K, V>>> RET copyFrom(IValue<?> pFromValue, CopyObjective pObjective) {
      // pFromValue must be a ValueMap. Its entries are added through put, so existing entries of
      // this map stay unless a key matches. Value keys and all values are deep-copied with this
      // map as parent, while String keys are reused.
      for (Entry<K, V> vEntry : ((ValueMap<K, V>) pFromValue).getUnderlying().entrySet()) {
        K vKey = vEntry.getKey();
        put(vKey instanceof IValue ? (K) ((IValue<?>) vKey).copy(this, pObjective) : vKey, (V) vEntry.getValue().copy(this, pObjective));
      }
      return (RET) this;
    }

    @Override
    public void onPersist(PersistStep pStep, IRecordStruct<?> pRecord, boolean pRemovedValue) {
      // Nothing to do unless the whole map is being removed or it changed since the last save.
      if (!pRemovedValue && !fDirty)
        return;
      // With fPojo unset no entries were loaded, so there are no recorded removals to replay.
      if (fPojo != null) {
        // Entries removed since the last save are persisted as removed; of an original value replaced
        // in a sorted map (given here too, with the key still held), only the value.
        Iterator<Entry<K, V>> vIt = ((IRecordableMap<K, V>) fPojo).getRemovedOriginalEntries();
        while (vIt.hasNext()) {
          Entry<K, V> vEntry = vIt.next();
          // ceilingKey returning the very same key object means only the value was replaced.
          // Example: key K1 mapped from A to B gives removed entry (K1, A); ceilingKey(K1) is K1,
          // so only A is persisted as removed. Had K1 been removed, ceilingKey would return
          // another key or null, and both K1 and A are persisted as removed.
          if (fStruct.fSorted && ((NavigableMap<K, V>) fPojo).ceilingKey(vEntry.getKey()) == vEntry.getKey())
            vEntry.getValue().onPersist(pStep, pRecord, true);
          else
            onPersistEntry(vEntry, pStep, pRecord, true);
        }
      }
      // When the whole map is removed, entries are reached through getUnderlying() even if fPojo
      // was unset.
      if (pRemovedValue || fPojo != null) {
        for (Entry<K, V> vEntry : getUnderlying().entrySet()) {
          // An original value replaced in a hash map is persisted as removed, as ValueDictionary does.
          V vOriginal = vEntry instanceof IRecordableMapEntry ? ((IRecordableMapEntry<K, V>) vEntry).getOriginalValue() : null;
          // The original is compared by identity; an unchanged value is persisted once, through
          // onPersistEntry below.
          if (vOriginal != null && vOriginal != vEntry.getValue())
            vOriginal.onPersist(pStep, pRecord, true);
          onPersistEntry(vEntry, pStep, pRecord, pRemovedValue);
        }
      }
      // The dirty flag is cleared only at an after-save step, so a before-save step of the same
      // save still sees the map as dirty.
      if (pStep.isAfterSave())
        unsetDirty();
    }

    /**
     * Key and value receive the same pRemoved flag. Only value keys are persisted, and a null
     * value is skipped.
     */
    protected void onPersistEntry(Entry<K, V> pEntry, PersistStep pStep, IRecordStruct<?> pRecord, boolean pRemoved) {
      if (pEntry.getKey() instanceof IValue)
        ((IValue<?>) pEntry.getKey()).onPersist(pStep, pRecord, pRemoved);
      if (pEntry.getValue() != null)
        pEntry.getValue().onPersist(pStep, pRecord, pRemoved);
    }

    @Override
    public Result accept(IValueVisitor pVisitor) {
      // The map is visited before its entries, and each entry's key before its value. A
      // stopVisiting from any child ends the walk at once; otherwise the map's own result decides.
      Result vResult = pVisitor.visitValue(this);
      if (vResult == Result.gotoNext) {
        for (Entry<K, V> vEntry : getUnderlying().entrySet()) {
          if (vEntry.getKey() instanceof IValue && ((IValue<?>) vEntry.getKey()).accept(pVisitor) == Result.stopVisiting)
            return Result.stopVisiting;
          if (vEntry.getValue().accept(pVisitor) == Result.stopVisiting)
            return Result.stopVisiting;
        }
      }
      return vResult.returnResult();
    }

    @Override
    public void onEvent(String pEvent, boolean pForceUnmarshall, boolean pDispatchInSubRecord, Object pParams) {
      // While fReader is still set, events reach the entries only when pForceUnmarshall is true,
      // so getUnderlying() is not called for them otherwise.
      if (fReader != null && !pForceUnmarshall)
        return;
      for (Entry<K, V> vEntry : getUnderlying().entrySet()) {
        if (vEntry.getKey() instanceof IValue)
          ((IValue<?>) vEntry.getKey()).onEvent(pEvent, pForceUnmarshall, pDispatchInSubRecord, pParams);
        vEntry.getValue().onEvent(pEvent, pForceUnmarshall, pDispatchInSubRecord, pParams);
      }
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void createUnderlying() {
      // A sorted map orders String keys by compareTo and value keys by their pojos, through
      // VALUE_COMPARATOR.
      if (fStruct.fSorted)
        fPojo = new RecordableTreeMap<K, V>(StructSortedSet.VALUE_COMPARATOR);
      else
        super.createUnderlying();
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void readFromStream(StructReader pReader, int pLen) {
      // The entry count comes first, matching addAsIntDynLength in writeToStream.
      int vSize = pReader.getAsIntDynLength();
      // A tree map takes no capacity; a hash map is presized to the entry count.
      if (fStruct.fSorted)
        createUnderlying();
      else
        createUnderlying(vSize);
      // Values read between pushOwner and popOwner get this map as owner, so the two calls must
      // stay paired around the loop.
      pReader.pushOwner(this);
      for (int i = 0; i < vSize; i++) {
        K vKey = fStruct.fStringKeys ? (K) pReader.getAsString() : (K) pReader.getAsValue();
        // fPojo.put is called directly instead of this.put, so loading neither attaches again nor
        // counts as a recorded change; recording starts after the loop.
        fPojo.put(vKey, (V) pReader.getAsValue());
      }
      pReader.popOwner();
      ((IRecordableMap<K, V>) fPojo).startRecording();
    }

    @Override
    protected void writeToStream(IStructWriter pWriter) {
      // Entry count, then the key (a string or a value) and the value of each entry.
      pWriter.startValue(fStruct, IStruct.DYNAMICLENGTH_MAX_FOR_3_BYTES);
      pWriter.addAsIntDynLength(getUnderlying().size());
      for (Entry<K, V> vEntry : getUnderlying().entrySet()) {
        // Under String keys every key must be a String, and otherwise an IValue, or the cast
        // fails.
        if (fStruct.fStringKeys)
          pWriter.addAsString((String) vEntry.getKey());
        else
          ((IValue<?>) vEntry.getKey()).writeValue(pWriter);
        vEntry.getValue().writeValue(pWriter);
      }
      // Closes the value opened by startValue with the same struct.
      pWriter.endValue(fStruct);
    }
  }
}
