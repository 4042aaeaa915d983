/*
 * Wraps a sorted set of values as a record value that marks itself dirty when changed and is
 * stored as an entry count followed by each entry's own encoding. The backing set is a
 * RecordableTreeSet made by createUnderlying. It is ordered by the struct's comparator when the
 * struct supplies one. Recording on that set starts after a stream read and restarts after a save,
 * so getRemovedOriginalEntries reports what was removed since then. During persistence, removed
 * entries are told they are removed, while current entries are told they are kept unless the whole
 * set is being removed. Visitors and events are passed on to each entry.
 */
package eu.velvevo.orient.recordstruct.lib.base;

import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.IStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueOwner;
import eu.velvevo.orient.recordstruct.IValueVisitor;
import eu.velvevo.orient.recordstruct.impl.IStructWriter;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.struct.IComparatorHandler;
import eu.velvevo.orient.recordstruct.struct.StructProvider;
import eu.velvevo.orient.recordstruct.types.TypesBase;
import eu.velvevo.orient.recordstruct.value.ValueCollectionAbstract;
import eu.velvevo.orient.utils.IRecordableSet;
import eu.velvevo.orient.utils.RecordableTreeSet;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.SortedSet;

public class ValueSortedSet<E extends IValue<?>> extends ValueCollectionAbstract<SortedSet<E>, E> implements SortedSet<E> {

  public ValueSortedSet(IValueOwner pOwner) {
    super(pOwner);
  }

  /**
   * Each raw item is turned into a value by the struct found for it, with this set as owner; these
   * adds do not mark the set dirty.
   */
  public ValueSortedSet(Collection<?> pValue, IValueOwner pOwner) {
    super(pOwner);
    createUnderlying();
    for (Object vItem : pValue) {
      ((SortedSet<E>) fPojo).add((E) StructProvider.findStruct(vItem).toValue(vItem, this));
    }
  }

  protected ValueSortedSet(StructReader pBuffer, int pPosition, int pLen, IValueOwner pOwner) {
    super(pBuffer, pPosition, pLen, pOwner);
  }

  @Override
  public IStruct getStruct() {
    return TypesBase.SORTED_SET;
  }

  @Override
  public void clear() {
    // Returning early on an empty set keeps a clear that changes nothing from marking the value
    // dirty.
    if (getUnderlying().size() == 0) {
      return;
    }
    setDirty();
    ((SortedSet<E>) fPojo).clear();
  }

  @Override
  public boolean add(E pE) {
    // The set is marked dirty even when an equal element is already present and add returns false.
    // The element is attached to this set before insertion.
    setDirty();
    return getUnderlying().add((E) pE.attach(this));
  }

  @Override
  public boolean addAll(Collection<? extends E> pC) {
    setDirty();
    // Every element is attached to this set before the bulk insert, and dirty is set whether or
    // not anything is added.
    for (E vE : pC) {
      vE.attach(this);
    }
    return getUnderlying().addAll(pC);
  }

  @Override
  public boolean containsAll(Collection<?> pC) {
    return getUnderlying().containsAll(pC);
  }

  @Override
  public Iterator<E> iterator() {
    // The iterator comes from an unmodifiable view, so its remove throws instead of changing the
    // set without setDirty; the range views below use the same guard.
    return Collections.unmodifiableSortedSet(getUnderlying()).iterator();
  }

  @Override
  public Comparator<? super E> comparator() {
    return getUnderlying().comparator();
  }

  @Override
  public SortedSet<E> subSet(E pFromElement, E pToElement) {
    return Collections.unmodifiableSortedSet(getUnderlying()).subSet(pFromElement, pToElement);
  }

  @Override
  public SortedSet<E> headSet(E pToElement) {
    return Collections.unmodifiableSortedSet(getUnderlying()).headSet(pToElement);
  }

  @Override
  public SortedSet<E> tailSet(E pHeadSet) {
    return Collections.unmodifiableSortedSet(getUnderlying()).tailSet(pHeadSet);
  }

  @Override
  public E first() {
    return getUnderlying().first();
  }

  @Override
  public E last() {
    return getUnderlying().last();
  }

  @Override
  public boolean retainAll(Collection<?> pC) {
    // Dirty is set only when retainAll actually dropped an entry.
    if (getUnderlying().retainAll(pC)) {
      setDirty();
      return true;
    }
    return false;
  }

  @Override
  public <RET extends IValue<SortedSet<E>>> RET copyFrom(IValue<?> pFromValue, CopyObjective pObjective) {
    // Casts the source to ValueSortedSet. Each source entry is copied with this set as owner and
    // passed through add, so it is attached and marks the set dirty; entries already here are
    // kept.
    ValueSortedSet<E> vFrom = (ValueSortedSet<E>) pFromValue;
    for (E vValue : vFrom.getUnderlying()) {
      add((E) vValue.copy(this, pObjective));
    }
    return (RET) this;
  }

  @Override
  public void onPersist(PersistStep pStep, IRecordStruct<?> pRecord, boolean pRemovedValue) {
    // Nothing needs persisting when the set is neither removed nor changed.
    if (!pRemovedValue && !fDirty) {
      return;
    }
    // Entries removed since recording started are notified as removed, so each can handle its own
    // removal.
    if (fPojo != null) {
      IRecordableSet<E> vCollRecorded = (IRecordableSet<E>) fPojo;
      Iterator<E> vIt = vCollRecorded.getRemovedOriginalEntries();
      while (vIt.hasNext()) {
        E vEntry = vIt.next();
        vEntry.onPersist(pStep, pRecord, true);
      }
    }
    if (pRemovedValue) {
      // When the whole set is removed, every current entry is also treated as removed.
      Iterator<E> vIt = getUnderlying().iterator();
      while (vIt.hasNext()) {
        E vEntry = vIt.next();
        vEntry.onPersist(pStep, pRecord, true);
      }
    } else if (fPojo != null) {
      // Otherwise only an already loaded set tells its entries that they are kept.
      Iterator<E> vIt = ((SortedSet<E>) fPojo).iterator();
      while (vIt.hasNext()) {
        E vEntry = vIt.next();
        vEntry.onPersist(pStep, pRecord, false);
      }
    }
    // Après la sauvegarde, il faut vider la référence sur les entrées supprimées dans la collection et relancer l'enregistrement des opérations
    if (pStep.isAfterSave()) {
      unsetDirty();
    }
  }

  @Override
  public IValueVisitor.Result accept(IValueVisitor pVisitor) {
    IValueVisitor.Result vResult = pVisitor.visitValue(this);
    // Entries are visited only when the visitor asks to go on. A stopVisiting from any entry ends
    // the walk at once.
    if (vResult == IValueVisitor.Result.gotoNext) {
      for (E vItem : getUnderlying()) {
        if (vItem.accept(pVisitor) == IValueVisitor.Result.stopVisiting) {
          return IValueVisitor.Result.stopVisiting;
        }
      }
    }
    return vResult.returnResult();
  }

  @Override
  public void onEvent(String pEvent, boolean pForceUnmarshall, boolean pDispatchInSubRecord, Object pParams) {
    // Pas encore démarshallé => pas de dispatch aux contenus, sauf si forcé
    if (fReader != null && !pForceUnmarshall) {
      return;
    }
    for (E vItem : getUnderlying()) {
      vItem.onEvent(pEvent, pForceUnmarshall, pDispatchInSubRecord, pParams);
    }
  }

  @Override
  public Object onOwnedValueEvent(String pEvent, IValue pOwnedValue, Object pParams) {
    // An owned value asking to be removed is taken out of this set, and the result of remove is
    // returned; other events yield null.
    if (pEvent.equals("removeThisValue")) {
      return remove(pOwnedValue);
    }
    return null;
  }

  @Override
  protected void unsetDirty() {
    // Clearing and restarting recording makes the next list of removed originals start from the
    // state just saved.
    if (fDirty) {
      fDirty = false;
      if (fPojo != null) {
        IRecordableSet<E> vPojo = ((IRecordableSet<E>) fPojo);
        vPojo.resetRecording();
        vPojo.startRecording();
      }
    }
  }

  @Override
  protected void createUnderlying() {
    // Uses natural ordering when the struct does not supply a comparator.
    Comparator<?> vC = (getStruct() instanceof IComparatorHandler) ? ((IComparatorHandler) getStruct()).getComparator() : null;
    if (vC != null) {
      fPojo = new RecordableTreeSet<E>((Comparator<? super E>) vC);
    } else {
      fPojo = new RecordableTreeSet<E>();
    }
  }

  protected void startRecording() {
    if (fPojo != null) {
      ((IRecordableSet<E>) fPojo).startRecording();
    }
  }

  @Override
  protected void readFromStream(StructReader pReader, int pLen) {
    createUnderlying();
    // The owner is pushed around the reads so each decoded value belongs to this set. Recording
    // starts only after the loop, so loaded entries do not count as changes.
    int vSize = pReader.getAsIntDynLength();
    pReader.pushOwner(this);
    for (int i = 0; i < vSize; i++) {
      ((SortedSet<E>) fPojo).add((E) pReader.getAsValue());
    }
    pReader.popOwner();
    startRecording();
  }

  @Override
  protected void writeToStream(IStructWriter pWriter) {
    // Writes the count and then the entries in iteration order, which is the order readFromStream
    // reads them back.
    pWriter.startValue(getStruct(), IStruct.DYNAMICLENGTH_MAX_FOR_3_BYTES);
    pWriter.addAsIntDynLength(getUnderlying().size());
    for (E vEntry : getUnderlying()) {
      vEntry.writeValue(pWriter);
    }
    pWriter.endValue(getStruct());
  }

}
