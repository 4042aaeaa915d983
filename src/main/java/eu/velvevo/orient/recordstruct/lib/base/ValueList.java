/*
 * Keeps an ordered list of child values and tracks which of them were read from the stream.
 * fNotOriginal holds one flag per stream position, and fRemovedItems queues originals that were
 * taken out. Every mutator marks the list dirty and keeps the flags aligned with their items.
 * onPersist uses both to signal removed originals and to persist current items. startRecording,
 * run after a read and when the dirty flag is cleared, makes the current items the new originals.
 * Iterators and subLists are read-only, so changes cannot bypass this tracking.
 */
package eu.velvevo.orient.recordstruct.lib.base;

import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.IStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueList;
import eu.velvevo.orient.recordstruct.IValueOwner;
import eu.velvevo.orient.recordstruct.IValueVisitor;
import eu.velvevo.orient.recordstruct.IValueVisitor.Result;
import eu.velvevo.orient.recordstruct.impl.IStructWriter;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.struct.StructProvider;
import eu.velvevo.orient.recordstruct.types.TypesBase;
import eu.velvevo.orient.recordstruct.value.ValueCollectionAbstract;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

public class ValueList<E extends IValue<?>> extends ValueCollectionAbstract<List<E>, E> implements IValueList<E> {
  /**
   * Shared flag array for a list that is empty when recording starts, so fNotOriginal is still
   * non-null in that case.
   */
  protected static final boolean[] EMPTY_BOOLARRAY = new boolean[0];

  protected boolean[] fNotOriginal; // per position: false while it is still counted as holding an item read from the stream
  /**
   * Originals taken out since recording started, in removal order. It stays null until the first
   * such removal, and startRecording resets it to null.
   */
  protected ArrayList<E> fRemovedItems;

  public ValueList(IValueOwner pOwner) {
    super(pOwner);
  }

  public ValueList(int pCapacity, IValueOwner pOwner) {
    super(pOwner);
    createUnderlying(pCapacity);
  }

  /**
   * Reserves ten slots beyond the source size. Each item is converted by the struct found for it,
   * with this list as owner.
   */
  public ValueList(List<?> pValue, IValueOwner pOwner) {
    super(pOwner);
    createUnderlying(pValue.size() + 10);
    for (Object vItem : pValue) {
      fPojo.add((E) StructProvider.findStruct(vItem).toValue(vItem, this));
    }
  }

  protected ValueList(StructReader pBuffer, int pPosition, int pLen, IValueOwner pOwner) {
    super(pBuffer, pPosition, pLen, pOwner);
  }

  @Override
  public IStruct getStruct() {
    return TypesBase.LIST;
  }

  @Override
  public <RET extends IValue<List<E>>> RET copyFrom(IValue<?> pFromValue, CopyObjective pObjective) {
    @SuppressWarnings("unchecked")
    final ValueList<E> vFrom = (ValueList<E>) pFromValue;
    for (E vValue : vFrom.getUnderlying()) {
      add((E) vValue.copy(this, pObjective));
    }
    return (RET) this;
  }

  @Override
  public void clear() {
    if (getUnderlying() == null || fPojo.size() == 0) {
      return;
    }
    setDirty();
    if (fNotOriginal != null) {
      if (fRemovedItems == null) {
        fRemovedItems = new ArrayList<>();
      }
      // The flags can be longer or shorter than the list after other edits. For example, with 3
      // flags and 2 items left after a remove, only positions 0 and 1 are checked.
      final int l = Math.min(fNotOriginal.length, (fPojo.size()));
      for (int i = 0; i < l; i++) {
        if (!fNotOriginal[i]) {
          fRemovedItems.add(fPojo.get(i));
          fNotOriginal[i] = true;
        }
      }
    }
    fPojo.clear();
  }

  @Override
  public boolean add(E pE) {
    // This check runs only with assertions enabled. It rejects an item that is still queued as
    // removed.
    assert assertJustRemoved(pE);
    setDirty();
    // Appending at the end leaves the flags alone, because positions beyond the flag array already
    // count as not original.
    return getUnderlying().add((E) pE.attach(this));
  }

  @Override
  public void add(int pIndex, E pElement) {
    assert assertJustRemoved(pElement);
    setDirty();
    pElement.attach(this);
    getUnderlying().add(pIndex, pElement);
    // The flags from pIndex on are shifted one place right so they stay with their items, and the
    // new item's slot is flagged as not original.
    if (fNotOriginal != null && fNotOriginal.length > pIndex) {
      // The flag array grows only when its last flag is false, which would otherwise be shifted
      // out. For example, [F,F,T] with an insert at 0 keeps its length and becomes [T,F,F].
      if (!fNotOriginal[fNotOriginal.length - 1]) {
        fNotOriginal = Arrays.copyOf(fNotOriginal, fNotOriginal.length + 1);
      }
      System.arraycopy(fNotOriginal, pIndex, fNotOriginal, pIndex + 1, fNotOriginal.length - pIndex - 1);
      fNotOriginal[pIndex] = true;
    }
  }

  @Override
  public boolean addAll(Collection<? extends E> pC) {
    setDirty();
    for (E vE : pC) {
      assert assertJustRemoved(vE);
      vE.attach(this);
    }
    return getUnderlying().addAll(pC);
  }

  @Override
  public boolean addAll(int pIndex, Collection<? extends E> pC) {
    setDirty();
    for (E vE : pC) {
      assert assertJustRemoved(vE);
      vE.attach(this);
    }
    boolean vResult = getUnderlying().addAll(pIndex, pC);
    // As in add(int, E): the flags from pIndex on move right past the new items, whose slots are
    // flagged as not original.
    if (fNotOriginal != null && fNotOriginal.length > pIndex) {
      // For example, flags [F,F] with two items inserted at 1 become [F,T,T,F].
      boolean[] vNew = new boolean[fNotOriginal.length + pC.size()];
      System.arraycopy(fNotOriginal, 0, vNew, 0, pIndex);
      Arrays.fill(vNew, pIndex, pIndex + pC.size(), true);
      System.arraycopy(fNotOriginal, pIndex, vNew, pIndex + pC.size(), fNotOriginal.length - pIndex);
      fNotOriginal = vNew;
    }
    return vResult;
  }

  /**
   * Items are compared by identity. The method returns false when pE is still queued as removed,
   * which makes the calling assert fail.
   */
  protected boolean assertJustRemoved(E pE) {
    if (fRemovedItems != null) {
      for (E vEntry : fRemovedItems) {
        if (vEntry == pE) {
          return false;
        }
      }
    }
    return true;
  }

  @Override
  public boolean containsAll(Collection<?> pC) {
    return getUnderlying().containsAll(pC);
  }

  @Override
  public E get(int pIndex) {
    return getUnderlying().get(pIndex);
  }

  @Override
  public int indexOf(Object pO) {
    return getUnderlying().indexOf(pO);
  }

  @Override
  public Iterator<E> iterator() {
    // The iterator is read-only, so items cannot be removed without going through the tracked
    // methods.
    return Collections.unmodifiableList(getUnderlying()).iterator();
  }

  @Override
  public int lastIndexOf(Object pO) {
    return getUnderlying().lastIndexOf(pO);
  }

  @Override
  public ListIterator<E> listIterator() {
    return Collections.unmodifiableList(getUnderlying()).listIterator();
  }

  @Override
  public ListIterator<E> listIterator(int pIndex) {
    return Collections.unmodifiableList(getUnderlying()).listIterator(pIndex);
  }

  @Override
  public boolean remove(Object pO) {
    // Finds the first item equal to pO and removes it by index, so the flag and removal tracking
    // apply.
    int vIdx = getUnderlying().indexOf(pO);
    if (vIdx < 0) {
      return false;
    }
    setDirty();
    remove(vIdx);
    return true;
  }

  @Override
  public E remove(int pIndex) {
    setDirty();
    E vOld = getUnderlying().remove(pIndex);
    // Removing an original queues it; any removal shifts later flags left, and the freed last slot
    // is flagged as not original; for example, flags [F,F,F] become [F,F,T] after remove(0).
    if (fNotOriginal != null && fNotOriginal.length > pIndex) {
      if (!fNotOriginal[pIndex]) {
        if (fRemovedItems == null) {
          fRemovedItems = new ArrayList<>();
        }
        fRemovedItems.add(vOld);
      }
      System.arraycopy(fNotOriginal, pIndex + 1, fNotOriginal, pIndex, fNotOriginal.length - pIndex - 1);
      fNotOriginal[fNotOriginal.length - 1] = true;
    }
    return vOld;
  }

  @Override
  public boolean removeAll(Collection<?> pC) {
    throw new ScException("Not implemented...");
  }

  @Override
  public boolean retainAll(Collection<?> pC) {
    throw new ScException("Not implemented...");
  }

  @Override
  public E set(int pIndex, E pElement) {
    setDirty();
    pElement.attach(this);
    final E vOld = getUnderlying().set(pIndex, pElement);
    // An original overwritten by set is queued as removed, and its position is flagged as not
    // original any more.
    if (fNotOriginal != null && fNotOriginal.length > pIndex && !fNotOriginal[pIndex]) {
      if (vOld != null) {
        if (fRemovedItems == null) {
          fRemovedItems = new ArrayList<>();
        }
        fRemovedItems.add(vOld);
      }
      fNotOriginal[pIndex] = true;
    }
    return vOld;
  }

  @Override
  public List<E> subList(int pFromIndex, int pToIndex) {
    return Collections.unmodifiableList(getUnderlying()).subList(pFromIndex, pToIndex);
  }

  @Override
  public boolean isConcurrentReadAccessAware() {
    return false;
  }

  @Override
  public void onPersist(PersistStep pStep, IRecordStruct<?> pRecord, boolean pRemovedValue) {
    if (!pRemovedValue && !fDirty) {
      return;
    }

    if (fRemovedItems != null) {
      for (E vRemoved : fRemovedItems) {
        if (vRemoved != null) {
          vRemoved.onPersist(pStep, pRecord, true);
        }
      }
    }

    if (pRemovedValue) {
      // Only positions still flagged as original are signalled as removed. The mutators shift
      // flags together with their items and mark freed slots as not original, so each false flag
      // points at a position that still holds its original item.
      if (fNotOriginal != null) {
        for (int i = 0; i < fNotOriginal.length; i++) {
          if (!fNotOriginal[i]) {
            getUnderlying().get(i).onPersist(pStep, pRecord, true);
          }
        }
      }
    } else if (fPojo != null) {
      for (E vChild : fPojo) {
        vChild.onPersist(pStep, pRecord, false);
      }
    }
    // The dirty flag is cleared only at the after-save step, which also restarts recording.
    if (pStep.isAfterSave()) {
      unsetDirty();
    }
  }

  @Override
  public Result accept(IValueVisitor pVisitor) {
    Result vResult = pVisitor.visitValue(this);
    if (vResult == Result.gotoNext) {
      for (E vItem : getUnderlying()) {
        if (vItem.accept(pVisitor) == Result.stopVisiting) {
          return Result.stopVisiting;
        }
      }
    }
    return vResult.returnResult();
  }

  @Override
  public void onEvent(String pEvent, boolean pForceUnmarshall, boolean pDispatchInSubRecord, Object pParams) {
    // While a reader is still held and unmarshalling is not forced, this method returns without
    // touching any items.
    if (fReader != null && !pForceUnmarshall) {
      return;
    }

    for (E vItem : getUnderlying()) {
      vItem.onEvent(pEvent, pForceUnmarshall, pDispatchInSubRecord, pParams);
    }
  }

  @Override
  @SuppressWarnings("unchecked")
  public Object onOwnedValueEvent(String pEvent, IValue pOwnedValue, Object pParams) {
    if (pEvent.equals("removeThisValue")) {
      int l = size();
      for (int i = 0; i < l; i++) {
        if (pOwnedValue == get(i)) {
          remove(i);
          return Boolean.TRUE;
        }
      }
    }
    return null;
  }

  @Override
  protected void unsetDirty() {
    if (fDirty) {
      fDirty = false;
      startRecording();
    }
  }

  @Override
  protected void createUnderlying() {
    fPojo = new ArrayList<>();
  }

  protected void createUnderlying(int pCapacity) {
    fPojo = new ArrayList<>(pCapacity);
  }

  /**
   * All flags start false, so every item present counts as an original.
   */
  protected void startRecording() {
    fRemovedItems = null;
    fNotOriginal = (fPojo == null || fPojo.size() == 0) ? EMPTY_BOOLARRAY : new boolean[fPojo.size()];
  }

  @Override
  protected void readFromStream(StructReader pReader, int pLen) {
    int size = pReader.getAsIntDynLength();
    fPojo = new ArrayList<>(size + 16);
    pReader.pushOwner(this);
    for (int i = 0; i < size; i++) {
      fPojo.add((E) pReader.getAsValue());
    }
    pReader.popOwner();
    startRecording();
  }

  @Override
  protected void writeToStream(IStructWriter pWriter) {
    pWriter.startValue(getStruct(), IStruct.DYNAMICLENGTH_MAX_FOR_3_BYTES);
    pWriter.addAsIntDynLength(getUnderlying().size());
    for (E vEntry : getUnderlying()) {
      vEntry.writeValue(pWriter);
    }
    pWriter.endValue(getStruct());
  }
}
