/*
 * Holds a String-keyed map of child values as one dictionary value. It can be built from a plain
 * Java map, read from the binary stream, or filled with copies of another dictionary. It writes
 * itself to JSON and to the stream as a count followed by key/value pairs. The underlying map
 * records the entries that were loaded from the stream. At persist time, originals that were
 * removed or replaced are signalled as removed, and the current children get a normal persist
 * pass.
 */
package eu.velvevo.orient.recordstruct.lib.base;

import eu.velvevo.commons.syntax.json.IJsonisable;
import eu.velvevo.commons.syntax.json.JsonSerializer;
import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.IStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueOwner;
import eu.velvevo.orient.recordstruct.IValueVisitor;
import eu.velvevo.orient.recordstruct.IValueVisitor.Result;
import eu.velvevo.orient.recordstruct.impl.IStructWriter;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.struct.StructProvider;
import eu.velvevo.orient.recordstruct.types.TypesBase;
import eu.velvevo.orient.recordstruct.value.ValueMapAbstract;
import eu.velvevo.orient.utils.IRecordableMap;
import eu.velvevo.orient.utils.IRecordableMapEntry;

import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

public class ValueDictionary<V extends IValue<?>> extends ValueMapAbstract<java.util.Map<String, V>, String, V> implements IJsonisable {

  protected ValueDictionary() {
  }

  public ValueDictionary(IValueOwner pOwner) {
    super(pOwner);
  }

  /**
   * Each key is stored as its toString(), so a source key of 1 becomes "1". Each value is
   * converted by the struct that StructProvider finds for it, with this dictionary as the owner.
   */
  public ValueDictionary(Map<?, ?> pValue, IValueOwner pOwner) {
    super(pOwner);
    createUnderlying();
    for (Entry<?, ?> vEntry : pValue.entrySet()) {
      fPojo.put(vEntry.getKey().toString(), (V) StructProvider.findStruct(vEntry.getValue()).toValue(vEntry.getValue(), this));
    }
  }

  protected ValueDictionary(StructReader pBuffer, int pPosition, int pLen, IValueOwner pOwner) {
    super(pBuffer, pPosition, pLen, pOwner);
  }

  @Override
  public IStruct getStruct() {
    return TypesBase.DICTIONARY;
  }

  /**
   * Returns the plain Java value stored under pKey. It returns null both when the key is absent
   * and when the key maps to a null value.
   */
  public Object getPojo(Object pKey) {
    final V vValue = get(pKey);
    return (vValue != null ? vValue.getPojo() : null);
  }

  @Override
  public void writeJson(JsonSerializer pJson) throws Exception {
    pJson.startObject();
    for (Entry<String, V> vEntry : getPojo().entrySet()) {
      pJson.key(vEntry.getKey());
      final V vValue = vEntry.getValue();
      if (vValue != null && vValue instanceof IJsonisable) {
        ((IJsonisable) vValue).writeJson(pJson);
      } else {
        pJson.val(vValue != null ? vValue.getPojo() : null);
      }
    }
    pJson.endObject();
  }

  @Override
  public V put(String pKey, V pValue) {
    pValue.attach(this);
    return super.put(pKey, pValue);
  }

  /**
   * Wraps the plain object through StructProvider.newValue with this dictionary as owner, then
   * calls super.put directly rather than this class's put.
   */
  public V putPojo(String pKey, Object pValue) {
    return super.put(pKey, (V) StructProvider.newValue(pValue, this));
  }

  @Override
  public void putAll(Map<? extends String, ? extends V> pM) {
    for (Entry<? extends String, ? extends V> vEntry : pM.entrySet()) {
      vEntry.getValue().attach(this);
    }
    super.putAll(pM);
  }

  public void putAllPojo(Map<String, Object> pMap) {
    for (Entry<String, ?> vEntry : pMap.entrySet()) {
      super.put(vEntry.getKey(), (V) StructProvider.newValue(vEntry.getValue(), this));
    }
  }

  @Override
  public <RET extends IValue<Map<String, V>>> RET copyFrom(IValue<?> pFromValue, CopyObjective pObjective) {
    @SuppressWarnings("unchecked")
    final ValueDictionary<V> vFrom = (ValueDictionary<V>) pFromValue;
    for (Entry<String, V> vEntry : vFrom.getUnderlying().entrySet()) {
      put(vEntry.getKey(), (V) vEntry.getValue().copy(this, pObjective));
    }
    return (RET) this;
  }

  @Override
  public void onPersist(PersistStep pStep, IRecordStruct<?> pRecord, boolean pRemovedValue) {
    if (!pRemovedValue && !fDirty) {
      return;
    }

    // Entries the recordable map reports as removed since recording started are passed on with the
    // removed flag.
    if (fPojo != null) {
      final Iterator<Entry<String, V>> vIt = ((IRecordableMap<String, V>) fPojo).getRemovedOriginalEntries();
      while (vIt.hasNext()) {
        final Entry<String, V> vEntry = vIt.next();
        vEntry.getValue().onPersist(pStep, pRecord, true);
      }
    }

    // When the whole dictionary is being removed, each entry's original value is signalled as
    // removed. An entry with no original value, for example one added after the map was read, is
    // skipped.
    if (pRemovedValue) {
      Iterator vIt = ((Map) getUnderlying()).entrySet().iterator();
      while (vIt.hasNext()) {
        final IRecordableMapEntry<String, IValue<?>> vEntry = (IRecordableMapEntry<String, IValue<?>>) vIt.next();
        final IValue<?> vOriginalValue = vEntry.getOriginalValue();
        if (vOriginalValue != null) {
          vOriginalValue.onPersist(pStep, pRecord, true);
        }
      }
    } else if (fPojo != null) {
      // Otherwise, an original value that was replaced by a different object is signalled as
      // removed, and every current value gets a normal, non-removed persist pass.
      Iterator vIt = ((Map) fPojo).entrySet().iterator();
      while (vIt.hasNext()) {
        final IRecordableMapEntry<String, IValue<?>> vEntry = (IRecordableMapEntry<String, IValue<?>>) vIt.next();
        final IValue<?> vOriginalValue = vEntry.getOriginalValue();
        final IValue<?> vValue = vEntry.getValue();
        if (vOriginalValue != null) {
          if (vOriginalValue != vValue) {
            vOriginalValue.onPersist(pStep, pRecord, true);
          }
        }
        vEntry.getValue().onPersist(pStep, pRecord, false);
      }
    }
    // The dirty flag is cleared only at the after-save step, so earlier steps still pass the dirty
    // check above.
    if (pStep.isAfterSave()) {
      unsetDirty();
    }
  }

  @Override
  public Result accept(IValueVisitor pVisitor) {
    Result vResult = pVisitor.visitValue(this);
    if (vResult == Result.gotoNext) {
      for (Entry<String, V> vEntry : getUnderlying().entrySet()) {
        if (vEntry.getValue().accept(pVisitor) == Result.stopVisiting) {
          return Result.stopVisiting;
        }
      }
    }
    return vResult.returnResult();
  }

  @Override
  public void onEvent(String pEvent, boolean pForceUnmarshall, boolean pDispatchInSubRecord, Object pParams) {
    if (fReader != null && !pForceUnmarshall) {
      return;
    }

    for (Entry<String, V> vEntry : getUnderlying().entrySet()) {
      vEntry.getValue().onEvent(pEvent, pForceUnmarshall, pDispatchInSubRecord, pParams);
    }

  }

  @Override
  protected void readFromStream(StructReader pReader, int pLen) {
    final int vSize = pReader.getAsIntDynLength();
    createUnderlying(vSize);
    pReader.pushOwner(this);
    for (int i = 0; i < vSize; i++) {
      fPojo.put(pReader.getAsString(), (V) pReader.getAsValue());
    }
    pReader.popOwner();
    ((IRecordableMap<?, ?>) fPojo).startRecording();
  }

  @Override
  protected void writeToStream(IStructWriter pWriter) {
    pWriter.startValue(getStruct(), IStruct.DYNAMICLENGTH_MAX_FOR_3_BYTES);
    pWriter.addAsIntDynLength(getUnderlying().size());
    for (Entry<String, V> vEntry : getUnderlying().entrySet()) {
      pWriter.addAsString(vEntry.getKey());
      vEntry.getValue().writeValue(pWriter);
    }
    pWriter.endValue(getStruct());
  }

}
