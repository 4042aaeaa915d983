/*
 * Stores an OrientDB record as one structured value followed by a list of reverse-link containers,
 * both encoded in a single byte array. The bytes in _source are decoded lazily by StructReader:
 * getValue decodes the value, getRevLinksList skips the value and decodes the links, and
 * unmarshall decodes whichever is still missing. setDirty and addSubRecordDirty decode first and
 * notify an owning sub-record value, so toStream can rebuild the bytes from fValue and fLinkers
 * with a pooled StructWriter. onPersist forwards each create, update and delete step to the value,
 * to a replaced or deleted value flagged as removed, and to every rev-link container.
 */
package eu.velvevo.orient.recordstruct.impl;

import com.orientechnologies.common.profiler.OProfiler;
import com.orientechnologies.orient.core.db.record.ORecordElement;
import com.orientechnologies.orient.core.id.ORID;
import com.orientechnologies.orient.core.id.ORecordId;
import com.orientechnologies.orient.core.record.ORecord;
import com.orientechnologies.orient.core.record.ORecordAbstract;

import eu.velvevo.orient.IDatabase;
import eu.velvevo.orient.IDbDriver;
import eu.velvevo.orient.IStorage;
import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.IStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueSubRecord;
import eu.velvevo.orient.recordstruct.IValueVisitor;
import eu.velvevo.orient.recordstruct.lib.primitive.ValueNull;
import eu.velvevo.orient.recordstruct.link.IValueRevLinks;
import eu.velvevo.orient.recordstruct.struct.StructProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class RecordStructImpl<T extends IValue<?>> extends ORecordAbstract<T> implements IRecordStruct<T>, IRecordStruct.IRecordStructInternal {

  /**
   * Record type byte returned by getRecordType.
   */
  public static final byte RECORD_TYPE = 's';

  public static int sMinBytesLength = 128;
  /**
   * StructWriter instances in the pool are created with this capacity; the pool holds at most 10
   * and is locked on the list itself.
   */
  protected static int sPoolWriterSizeBuffer = 128 * 1024;
  protected static ArrayList<StructWriter> sPoolWriters = new ArrayList<StructWriter>(10);

  /**
   * Shared marker meaning "links decoded, none present"; getRevLinksList turns it into null for
   * callers, and it is never added to.
   */
  protected static final List<IValueRevLinks> NOLINKERS = Collections.emptyList();

  /**
   * Null means not yet decoded; ValueNull.NULL means decoded but empty, which getValue reports as
   * null.
   */
  protected IValue<?> fValue;

  /**
   * Value as first decoded, or as of the last unsetDirty; beforeUpdate compares it to fValue by
   * identity to find a replaced value.
   */
  protected IValue<?> fOriginalValue;
  /** The value replaced by the save in progress; a save outside a transaction moves fOriginalValue before the after-step. */
  protected IValue<?> fReplacedValue;

  /**
   * Null means not yet decoded, NOLINKERS means decoded and empty.
   */
  protected List<IValueRevLinks> fLinkers;

  /**
   * Sub-record value that embeds this record; dirty state and rid changes are passed up to it.
   */
  protected IValueSubRecord fOwner;
  /**
   * Non-null whenever a sub-record was registered, which alone makes isDirty true.
   */
  protected List<IValueSubRecord> fDirtySubRecords;

  public RecordStructImpl() {
    super();
    setup();
  }

  /**
   * Only stores the bytes; the value and links stay undecoded until first access.
   */
  public RecordStructImpl(byte[] iSource) {
    super();
    _source = iSource;
  }


  @Override
  public byte getRecordType() {
    return RECORD_TYPE;
  }

  @Override
  public ORecordAbstract<?> fill(ORecordId rid, int version, byte[] content, boolean dirty) {
    _recordId.clusterId = rid.clusterId;
    _recordId.clusterPosition = rid.clusterPosition;
    _version = version;
    _status = ORecordElement.STATUS.LOADED;

    _source = content;
    _size = content != null ? content.length : 0;

    if (dirty)
      setDirty();
    else
      unsetDirty();

    return this;
  }

  @Override
  public boolean detach() {
    super.detach();
    
    // Drops all decoded state and the owner link.
    fValue = null;
    fOriginalValue = null;
    fLinkers = null;
    fOwner = null;
    fDirtySubRecords = null;
    
    return true;
  }

  
  @Override
  public boolean isDirty() {
    return super.isDirty() || fDirtySubRecords != null;
  }

  public boolean isThisRecordDirty() {
    return super.isDirty();
  }

  /**
   * Decodes before marking dirty so that toStream, which rewrites the whole record from fValue and
   * fLinkers, does not lose parts still held only as bytes.
   */
  @Override
  public ORecordAbstract<T> setDirty() {
    unmarshall();
    if (fOwner != null)
      fOwner.onSubRecordDirty();
    return super.setDirty();
  }

  @Override
  public void unsetDirty() {
    super.unsetDirty();
    // The current value becomes the baseline, so the next beforeUpdate finds no replaced value.
    fOriginalValue = fValue;
  }

  @Override
  public ORecordAbstract<T> unload() {
    fValue = null;
    fOriginalValue = null;
    fLinkers = null;
    fDirtySubRecords = null;
    return super.unload();
  }


  @SuppressWarnings("unchecked")
  @Override
  public T getValue() {
    // Decodes once; with no source bytes fValue stays null and every call checks again.
    if (fValue == null) {
      checkForLoading();
      if (_source != null) {
        StructReader vReader = new StructReader(_source, 0, this);
        fValue = vReader.getAsValue();
        fOriginalValue = fValue;
      }
    }
    return fValue == ValueNull.NULL ? null : (T) fValue;
  }

  @Override
  public Collection<IValueRevLinks> getAllRevLinks() {
    List<IValueRevLinks> vList = getRevLinksList();
    // Callers get a read-only view, or the shared empty list when there are no links.
    return vList == null ? NOLINKERS : Collections.unmodifiableList(vList);
  }

  protected List<IValueRevLinks> getRevLinksList() {
    // Links follow the value in the bytes, so the value is skipped first; without source bytes the
    // marker records that there is nothing to read.
    if (fLinkers == null) {
      checkForLoading();
      if (_source != null) {
        StructReader vReader = new StructReader(_source, 0, this);
        vReader.skipValue();
        readAllRevLinks(vReader);
      }
      if (fLinkers == null) {
        fLinkers = NOLINKERS;
      }
    }
    return fLinkers == NOLINKERS ? null : fLinkers;
  }

  protected void readAllRevLinks(StructReader pReader) {
    // Layout is a variable-length count followed by that many rev-link values; the extra capacity
    // leaves room for getOrCreateRevLinks to add containers.
    int vCountLinkers = pReader.getAsIntDynLength();
    if (vCountLinkers == 0) {
      fLinkers = NOLINKERS;
    } else {
      fLinkers = new ArrayList<IValueRevLinks>(vCountLinkers + 3);
      for (int i = 0; i < vCountLinkers; i++) {
        fLinkers.add((IValueRevLinks) pReader.getAsValue());
      }
    }
  }

  protected void unmarshall() {
    checkForLoading();
    if (_source == null) {
      return;
    }
    // A single reader pass decodes only the missing parts; the value must still be skipped to
    // reach the links.
    if (fValue == null || fLinkers == null) {
      StructReader vReader = new StructReader(_source, 0, this);
      if (fValue == null) {
        fValue = vReader.getAsValue();
        fOriginalValue = fValue;
      } else {
        vReader.skipValue();
      }
      if (fLinkers == null) {
        readAllRevLinks(vReader);
      }
    }
  }

  @Override
  public T setValue(T pData) {
    // Attaches the new value to this record before the stored one is decoded and replaced.
    pData.attach(this);
    unmarshall(); // the stored value becomes fOriginalValue, so that its removal is notified on save
    fValue = pData;
    setDirty();
    return pData;
  }

  @SuppressWarnings("unchecked")
  @Override
  public T setPojo(Object pPojo) {
    unmarshall();
    // The struct found for the pojo's type converts it into a value attached to this record.
    fValue = ((IStruct<IValue<?>>) StructProvider.findStruct(pPojo)).toValue(pPojo, this);
    setDirty();
    return (T) fValue;
  }

  @Override
  public Object getPojo() {
    // On an empty record this stores the NULL marker, whose own getPojo result is returned.
    return getOrCreateValue().getPojo();
  }

  @Override
  public byte[] toStream() {
    // Cached bytes are reused unless nothing is cached or the record or a sub-record is dirty.
    if (_source == null || isDirty()) {
      long vTimer = OProfiler.getInstance().startChrono();
      StructWriter vWriter = popStructWriter();
      try {
        if (fValue != null) {
          fValue.writeValue(vWriter);
        } else {
          ValueNull.NULL.writeValue(vWriter);
        }
        if (fLinkers != null && fLinkers != NOLINKERS) {
          // The count comes first in the stream, so it is computed in a separate pass; empty
          // containers are dropped. With three containers of which one is empty, 2 is written,
          // then the two non-empty ones.
          int vCount = 0;
          for (IValueRevLinks vLinkers : fLinkers) {
            if (vLinkers.hasAtLeastOneRevLink()) {
              vCount++;
            }
          }

          vWriter.addAsIntDynLength(vCount);
          if (vCount > 0) {
            for (IValueRevLinks vLinkers : fLinkers) {
              if (vLinkers.hasAtLeastOneRevLink()) {
                vLinkers.writeValue(vWriter);
              }
            }
          }
        } else {
          vWriter.addAsIntDynLength(0);
        }

        _source = vWriter.toByteArray(sMinBytesLength);
      } finally {
        // Runs even when a write throws, so the writer is always offered back to the pool.
        freeStructWriter(vWriter);
        OProfiler.getInstance().stopChrono("ORecordStruct.toStream", vTimer);
      }

      OProfiler.getInstance().updateStat("ORecordStruct.lengthStream", _source.length);
    }
    return _source;
  }

  @Override
  public RecordStructImpl fromStream(byte[] pRecordBuffer) {
    // Clears decoded value and links but keeps fOwner and fDirtySubRecords.
    _dirty = false;
    _source = pRecordBuffer;
    fValue = null;
    fOriginalValue = null;
    fLinkers = null;
    _status = ORecordElement.STATUS.LOADED;
    return this;
  }

  @Override
  public IDbDriver getDriver() {
    IDatabase vDb = getDb();
    if (vDb != null) {
      // A driver is available only when the database's storage implements IStorage; otherwise
      // null.
      if (vDb.getStorage() instanceof IStorage) {
        return ((IStorage) vDb.getStorage()).getDriver();
      }
    }
    return null;
  }

  @Override
  public IDatabase getDb() {
    return (IDatabase) getDatabase();
  }

  @SuppressWarnings("unchecked")
  @Override
  public IRecordStruct<IValue<?>> getRecord() {
    return (IRecordStruct<IValue<?>>) this;
  }

  @Override
  public IRecordStruct<IValue<?>> getMainRecord() {
    // Walks owner links up to the record that is not embedded in another one.
    if (fOwner != null) {
      return fOwner.getMainRecord();
    } else {
      return (IRecordStruct<IValue<?>>) this;
    }
  }

  @Override
  public void setValueOwner(IValueSubRecord pSubRecordOwner) {
    this.fOwner = pSubRecordOwner;
  }

  @Override
  public void onBeforeIdentityChanged(ORID pRID) {
  }

  @SuppressWarnings("unchecked")
  @Override
  public void onAfterIdentityChanged(ORecord<?> pRecord) {
    // Reacts only to this record's own identity change and hands the new rid to the owning
    // sub-record value.
    if (fOwner != null && pRecord == this) {
      fOwner.onSubrecordRidChanged((IRecordStruct<IValue<?>>) this);
    }
  }

  @Override
  public Object onOwnedValueEvent(String pEvent, IValue pOwnedValue, Object pParams) {
    return null;
  }

  @Override
  public void addSubRecordDirty(IValueSubRecord pValueSubRecord) {
    // Duplicates are not filtered. The dirty state is passed up to the owner. Stored parts are
    // decoded first, as in setDirty, since isDirty is now true and toStream rewrites the record.
    unmarshall();
    if (fDirtySubRecords == null) {
      fDirtySubRecords = new ArrayList<IValueSubRecord>();
    }
    fDirtySubRecords.add(pValueSubRecord);
    if (fOwner != null) {
      fOwner.onSubRecordDirty();
    }
  }


  @SuppressWarnings("unchecked")
  public <RET extends ORecord<T>> RET copy() {
    // The copy shares the same byte array reference and gets its own copy of the record id; it
    // decodes the value again on first access.
    if (_dirty) {
      throw new IllegalStateException("Copy dirty record is not allowed.");
    }
    RecordStructImpl<T> vCloned = new RecordStructImpl<T>();
    vCloned._source = _source;
    vCloned._recordId = _recordId.copy();
    vCloned._version = _version;
    vCloned._pinned = _pinned;
    vCloned._status = _status;

    return (RET) vCloned;
  }

  @Override
  public RecordStructImpl<IValue<?>> flatCopy() {
    if (_dirty) {
      throw new IllegalStateException("Can't execute a flat copy of a dirty record.");
    }
    RecordStructImpl<IValue<?>> vCloned = new RecordStructImpl<IValue<?>>();
    // fill copies the cluster id and position into the new record's own id, so the two ids stay
    // independent.
    vCloned.fill(_recordId, _version, _source, false);
    return vCloned;
  }


  @SuppressWarnings({"rawtypes", "unchecked"})
  @Override
  public <RL extends IValueRevLinks<?>> RL getRevLinks(IStruct<RL> pLinkersType) {
    // Containers are matched by identity of their struct object.
    List<IValueRevLinks> vAllLinkers = getRevLinksList();
    if (vAllLinkers == null) {
      return null;
    }
    for (IValueRevLinks vLinkers : vAllLinkers) {
      if (vLinkers.getStruct() == pLinkersType) {
        return (RL) vLinkers;
      }
    }
    return null;
  }

  @Override
  public IValueRevLinks getOrCreateRevLinks(IStruct<? extends IValueRevLinks<?>> pLinkersType) {
    List<IValueRevLinks> vAllLinkers = getRevLinksList();
    if (vAllLinkers == null) {
      // A fresh list replaces the shared empty marker, which must not be added to.
      vAllLinkers = fLinkers = new ArrayList<IValueRevLinks>(3);
    } else {
      for (IValueRevLinks vLinkers : vAllLinkers) {
        if (vLinkers.getStruct() == pLinkersType) {
          return vLinkers;
        }
      }
    }
    // New containers are created without a pojo and attached to this record; they are stored in
    // the list but count in toStream only once they hold a link.
    IValueRevLinks vLinkers = (IValueRevLinks) pLinkersType.toValue(null, this);
    fLinkers.add(vLinkers);
    return vLinkers;
  }

  @Override
  public boolean hasLinkers() {
    // Only containers that hold at least one link count, the same rule toStream applies when
    // writing.
    List<IValueRevLinks> vAllLinkers = getRevLinksList();
    if (vAllLinkers == null) {
      return false;
    }
    for (IValueRevLinks vLinkers : vAllLinkers) {
      if (vLinkers.hasAtLeastOneRevLink()) {
        return true;
      }
    }
    return false;
  }

  @Override
  public ORecordAbstract<T> reset() {
    super.reset();
    fOriginalValue = null;
    fValue = null;
    fDirtySubRecords = null;
    fLinkers = null;
    fOwner = null;
    return this;
  }

  /**
   * Same field clearing as reset, without resetting the base record state.
   */
  public ORecordAbstract<T> resetValue() {
    fOriginalValue = null;
    fValue = null;
    fDirtySubRecords = null;
    fLinkers = null;
    fOwner = null;
    return this;
  }

  public void onPersist(IValue.PersistStep pStep) {
    switch (pStep) {
    // beforeCreate makes sure a value exists, so afterCreate can call fValue without a null check.
    case beforeCreate:
      getOrCreateValue();
      fValue.onPersist(IValue.PersistStep.beforeCreate, this, false);
      onPersistLinkers(IValue.PersistStep.beforeCreate, this, false);
      break;
    case beforeUpdate:
      // If setValue swapped stored value A for B, fOriginalValue is A and fValue is B, so A is
      // told it is being removed; when unchanged, nothing is flagged.
      fReplacedValue = fOriginalValue != fValue ? fOriginalValue : null;
      if (fReplacedValue != null) {
        fReplacedValue.onPersist(IValue.PersistStep.beforeUpdate, this, true);
      }
      if (fValue != null) fValue.onPersist(IValue.PersistStep.beforeUpdate, this, false);
      onPersistLinkers(IValue.PersistStep.beforeUpdate, this, false);
      break;
    case beforeDelete:
      // Decodes first so the stored value and links are notified even if the record was never
      // read.
      unmarshall();
      if (fOriginalValue != null) {
        fOriginalValue.onPersist(IValue.PersistStep.beforeDelete, this, true);
      }
      onPersistLinkers(IValue.PersistStep.beforeDelete, this, true);
      break;

    case afterCreate:
      fValue.onPersist(IValue.PersistStep.afterCreate, this, false);
      onPersistLinkers(IValue.PersistStep.afterCreate, this, false);
      break;
    case afterUpdate:
      // Cleared after use so a later update without a new value does not notify the old one again.
      if (fReplacedValue != null) {
        fReplacedValue.onPersist(IValue.PersistStep.afterUpdate, this, true);
        fReplacedValue = null;
      }
      if (fValue != null) fValue.onPersist(IValue.PersistStep.afterUpdate, this, false);
      onPersistLinkers(IValue.PersistStep.afterUpdate, this, false);
      break;
    case afterDelete:
      if (fOriginalValue != null) {
        fOriginalValue.onPersist(IValue.PersistStep.afterDelete, this, true);
      }
      onPersistLinkers(IValue.PersistStep.afterDelete, this, true);
      // After deletion all decoded state is dropped, including the owner link.
      resetValue();
      break;

    }
  }

  protected void onPersistLinkers(IValue.PersistStep pStep, IRecordStruct<?> pRecord, boolean pRemovedValue) {
    // Undecoded or empty link lists get no notification.
    if (fLinkers != null && fLinkers != NOLINKERS) {
      for (IValueRevLinks vRevLink : fLinkers) {
        vRevLink.onPersist(pStep, pRecord, pRemovedValue);
      }
    }
  }

  @Override
  public IValueVisitor.Result accept(IValueVisitor pVisitor) {
    // Visits the value first, then each container, stopping as soon as any part asks to stop.
    IValue<?> vValue = getValue();
    if (vValue != null && vValue.accept(pVisitor).returnResult() == IValueVisitor.Result.stopVisiting) {
      return IValueVisitor.Result.stopVisiting;
    }
    List<IValueRevLinks> vAllLinkers = getRevLinksList();
    if (vAllLinkers != null) {
      for (IValueRevLinks vLinkers : vAllLinkers) {
        if (vLinkers.accept(pVisitor).returnResult() == IValueVisitor.Result.stopVisiting) {
          return IValueVisitor.Result.stopVisiting;
        }
      }
    }
    return IValueVisitor.Result.gotoNext;
  }

  @Override
  public void onEvent(String pEvent, boolean pForceUnmarshall, boolean pDispatchInSubRecord, Object pParams) {
    // Parts not yet decoded receive no event unless decoding is forced.
    if (fValue != null || pForceUnmarshall) {
      IValue<?> vValue = getValue();
      if (vValue != null) {
        vValue.onEvent(pEvent, pForceUnmarshall, pDispatchInSubRecord, pParams);
      }
    }
    if (fLinkers != null || pForceUnmarshall) {
      List<IValueRevLinks> vAllLinkers = getRevLinksList();
      if (vAllLinkers != null) {
        for (IValueRevLinks vLinkers : vAllLinkers) {
          vLinkers.onEvent(pEvent, pForceUnmarshall, pDispatchInSubRecord, pParams);
        }
      }
    }
  }

  @Override
  public String toString() {
    // Shows "@" followed by the record id, or just "@" when the id is not valid.
    return ("@" + (_recordId.isValid() ? _recordId : ""));
  }


  @SuppressWarnings("unchecked")
  protected T getOrCreateValue() {
    if (getValue() == null) {
      createNewValue();
    }
    // fValue itself, since getValue gives null for the NULL marker that createNewValue may store.
    return (T) fValue;
  }

  protected void createNewValue() {
    // Stores the NULL marker as the decoded value.
    fValue = ValueNull.NULL;
  }

  public void dispatchSaveOnSubRecords() {
    if (fDirtySubRecords != null) {
      // Saves in registration order; a sub-record registered twice is saved twice.
      for (int i = 0; i < fDirtySubRecords.size(); i++) {
        fDirtySubRecords.get(i).saveSubRecord();
      }
    }
  }

  /**
   * After this, isDirty depends only on the base record's own flag.
   */
  public void resetDirtySubRecords() {
    if (fDirtySubRecords != null) {
      fDirtySubRecords = null;
    }
  }

  protected static final StructWriter popStructWriter() {
    synchronized (sPoolWriters) {
      // Takes the last pooled writer under the lock; when the pool is empty a new one is created
      // outside the lock.
      if (sPoolWriters.size() > 0) {
        return sPoolWriters.remove(sPoolWriters.size() - 1);
      }
    }
    return new StructWriter(sPoolWriterSizeBuffer);
  }

  protected static final void freeStructWriter(StructWriter pStructWriter) {
    // Only writers that kept the default buffer size go back to the pool
    if (pStructWriter.capacity() == sPoolWriterSizeBuffer) {
      pStructWriter.reset();
      synchronized (sPoolWriters) {
        // Writers beyond the tenth are dropped.
        if (sPoolWriters.size() < 10) {
          sPoolWriters.add(pStructWriter);
        }
      }
    }
  }

}
