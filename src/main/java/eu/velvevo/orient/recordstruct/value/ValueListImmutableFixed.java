/*
 * Implements a java.util.List whose entries all take the same number of bytes and are kept packed
 * in a raw byte array, starting at fOffset, with subclasses converting between bytes and elements
 * through readEntry and writeEntry by index. A list read from a record points straight into the
 * reader's buffer at the reader's position and starts clean. Before a change,
 * isolateBufferForUpdates marks the value dirty, moves entries into a private array at offset 0
 * when fOffset is not 0, and grows that array when needed. Inserts and removals then shift the
 * bytes with System.arraycopy. SubList is a window that forwards to the outer list with shifted
 * indexes, and writeValue hands the raw byte range straight to the writer.
 */
package eu.velvevo.orient.recordstruct.value;

import eu.velvevo.commons.util.collections.IteratorBufferedNextBase;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.orient.recordstruct.IStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueList;
import eu.velvevo.orient.recordstruct.IValueOwner;
import eu.velvevo.orient.recordstruct.impl.IStructWriter;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.struct.StructProvider;
import eu.velvevo.orient.recordstruct.types.TypesBase;

import java.lang.reflect.Array;
import java.util.AbstractList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/**
 * Cette classe de base est à implémenter pour les sous-classes de {@link IValueList}
 * dont les entrées, de longueur fixe, sont stockées dans un buffer d'octets brut.
 */
public abstract class ValueListImmutableFixed<E> extends ValueUpdatableAbstract<List<E>> implements IValueList<E> {

  /**
   * Only the bytes from fOffset up to fOffset + fSize * getFixedLengthEntry() belong to this list;
   * when read from a record the array is the reader's buffer and may hold other data around them.
   */
  protected byte[] fRawEntries;
  protected int fOffset;
  protected int fSize;

  /**
   * View over outer indexes fFromIndex (inclusive) to fToIndex (exclusive); its own changes move
   * fToIndex, but changes made through the outer list or another view do not update it.
   */
  protected class SubList extends AbstractList<E> {
    // attributes
    protected int fFromIndex;
    protected int fToIndex;

    public SubList(int pFromIndex, int pToIndex) {
      fFromIndex = pFromIndex;
      fToIndex = pToIndex;
    }
    
    @Override
    public E get(int pIndex) {
      assert pIndex >= 0 && pIndex < fToIndex;
      return ValueListImmutableFixed.this.get(fFromIndex + pIndex);
    }

    @Override
    public int size() {
      return fToIndex - fFromIndex;
    }

    @Override
    public boolean add(E pElt) {
      // Inserting at fToIndex places the element right after the view's last one in the outer
      // list, then widens the view by one.
      ValueListImmutableFixed.this.add(fToIndex, pElt);
      fToIndex++;
      return true;
    }

    @Override
    public boolean addAll(Collection<? extends E> pC) {
      boolean vResult = ValueListImmutableFixed.this.addAll(fToIndex, pC);
      fToIndex += pC.size();
      return vResult;
    }

    @Override
    public void add(int pIndex, E pElt) {
      assert pIndex >= 0 && pIndex <= fToIndex;
      fToIndex++;
      ValueListImmutableFixed.this.add(fFromIndex + pIndex, pElt);
    }

    @Override
    public boolean addAll(int pIndex, Collection<? extends E> pC) {
      assert pIndex >= 0 && pIndex <= fToIndex;
      fToIndex += pC.size();
      return ValueListImmutableFixed.this.addAll(fFromIndex + pIndex, pC);
    }

    @Override
    public E set(int pIndex, E pElement) {
      assert pIndex >= 0 && pIndex < fToIndex;
      return ValueListImmutableFixed.this.set(fFromIndex + pIndex, pElement);
    }

    @Override
    public E remove(int pIndex) {
      assert pIndex >= 0 && pIndex < fToIndex;
      fToIndex--;
      return ValueListImmutableFixed.this.remove(fFromIndex + pIndex);
    }

    @Override
    public void clear() {
      // Example: outer size 10 and a view of 2 to 5 give a new size of 7, and the bytes of entries
      // 5 to 9 move down to index 2; offsets are computed after isolating because that call may
      // move the buffer and reset fOffset. A view that reaches the end needs no copy, only a
      // smaller size.
      int vNewSize = fSize - size();
      if (fToIndex < fSize) {
        isolateBufferForUpdates(vNewSize);
        final int vOffsetFrom = index2Offset(fFromIndex);
        final int vOffsetTo = index2Offset(fToIndex);
        System.arraycopy(fRawEntries, vOffsetTo, fRawEntries, vOffsetFrom, (fSize - fToIndex) * getFixedLengthEntry());
      }
      fToIndex = fFromIndex;
      fSize = vNewSize;
      setDirty();
    }

    @Override
    public List<E> subList(int pFromIndex, int pToIndex) {
      // Bounds of a nested view are relative to this view, so they are shifted by fFromIndex.
      return new SubList(fFromIndex + pFromIndex, fFromIndex + pToIndex);
    }

  }

  public ValueListImmutableFixed(IValueOwner pOwner) {
    super(pOwner);
    // Room for 12 entries. The abstract length is called from the constructor, before subclass
    // fields are initialized, so a subclass must return it without relying on its own fields.
    fRawEntries = new byte[12 * getFixedLengthEntry()];
    fOffset = 0;
    fSize = 0;
  }

  public ValueListImmutableFixed(int pCapacity, IValueOwner pOwner) {
    super(pOwner);
    fRawEntries = new byte[pCapacity * getFixedLengthEntry()];
    fOffset = 0;
    fSize = 0;
  }

  public ValueListImmutableFixed(List<?> pValue, IValueOwner pOwner) {
    super(pOwner);
    // Leaves room for 10 more entries; each item is converted by the struct found for it with this
    // list as owner, and add() raises fSize from its default of 0.
    fRawEntries = new byte[(pValue.size() + 10) * getFixedLengthEntry()];
    fOffset = 0;
    for (Object vItem : pValue) {
      add((E)StructProvider.findStruct(vItem).toValue(vItem, this));
    }
  }
  
  public ValueListImmutableFixed(StructReader pReader, int pLen, IValueOwner pOwner) {
    super(pOwner, false);
    // No copy: the list shares the reader's buffer from its current position and is not dirty;
    // pLen is in bytes, so 24 bytes of 8-byte entries give 3 entries.
    fRawEntries = pReader.getUnderlyingBuffer();
    fOffset = pReader.getPosition();
    fSize = pLen / getFixedLengthEntry();
  }

  /* IValueList Impl */

  @Override
  public IStruct getStruct() {
    return TypesBase.LIST_RID;
  }

  /* List<E> Impl */

  @Override
  public int size() {
    return fSize;
  }

  @Override
  public boolean isEmpty() {
    return fSize == 0;
  }

  @Override
  public boolean contains(Object pO) {
    for (int i = 0; i < fSize; i++) {
      if (readEntry(i).equals(pO)) {
        return true;
      }
    }
    return false;
  }

  @Override
  public Iterator<E> iterator() {
    // Each hasNext() decodes the next entry into fNext when it is empty; fSize is read live, so
    // entries added during iteration are seen.
    return new IteratorBufferedNextBase<E>() {
      protected int fIndex = 0;

      @Override
      public boolean hasNext() {
        if (fNext != null) {
          return true;
        }
        if (fIndex < fSize) {
          fNext = readEntry(fIndex);
          fIndex++;
        }
        return fNext != null;
      }
    };
  }

  @Override
  public Object[] toArray() {
    Object[] vResult = new Object[fSize];
    for (int i = 0; i < fSize; i++) {
      vResult[i] = readEntry(i);
    }
    return vResult;
  }

  @Override
  public <T> T[] toArray(T[] pArray) {
    if (pArray.length < fSize) {
      // A new array of fSize elements with the same component type is made only when the given one
      // is too short; otherwise the given array is filled from index 0.
      pArray = pArray.getClass() == Object[].class ? (T[]) new Object[fSize] : (T[]) Array.newInstance(pArray.getClass().getComponentType(), fSize);
    }
    for (int i = 0; i < fSize; i++) {
      pArray[i] = (T) readEntry(i);
    }
    return pArray;
  }

  @Override
  public boolean add(E pElement) {
    // Room is ensured before the size grows, so writeEntry at the new last index always has its
    // bytes.
    isolateBufferForUpdates(fSize + 1);
    fSize++;
    writeEntry(pElement, fSize - 1);
    setDirty();
    return true;
  }

  @Override
  public boolean remove(Object pO) {
    // vOffset tracks the byte offset during the scan but is recomputed after isolating, since the
    // entries may have moved; removing the last entry only shrinks the size and marks the value
    // dirty, leaving the bytes where they are.
    int vOffset = fOffset;
    for (int i = 0; i < fSize; i++) {
      if (readEntry(i).equals(pO)) {
        if (i < fSize - 1) {
          isolateBufferForUpdates(fSize - 1);
          // The buffer may have been relocated
          vOffset = index2Offset(i);
          System.arraycopy(fRawEntries, vOffset + getFixedLengthEntry(), fRawEntries, vOffset, (fSize - i - 1) * getFixedLengthEntry());
        } else {
          setDirty();
        }
        fSize--;
        return true;
      }
      vOffset += getFixedLengthEntry();
    }
    return false;
  }

  @Override
  public boolean containsAll(Collection<?> pC) {
    throw new ScException("not implemented");
  }

  @Override
  public boolean addAll(Collection<? extends E> pC) {
    int vCountToAdd = pC.size();
    if (vCountToAdd == 0) {
      return false;
    }
    int vCurrentSize = fSize;
    // New entries are written one after another from the old size, in the collection's iteration
    // order.
    isolateBufferForUpdates(vCurrentSize + vCountToAdd);
    fSize += vCountToAdd;
    Iterator<? extends E> vEntry = pC.iterator();
    while (vEntry.hasNext()) {
      writeEntry(vEntry.next(), vCurrentSize++);
    }
    setDirty();
    return true;
  }

  @Override
  public boolean addAll(int pIndex, Collection<? extends E> pC) {
    int vCountToAdd = pC.size();
    if (vCountToAdd == 0) {
      return false;
    }
    int vCurrentSize = fSize;
    isolateBufferForUpdates(vCurrentSize + vCountToAdd);
    fSize += vCountToAdd;
    // Example: 4-byte entries, size 5 and 2 entries added at index 1 move the 16 tail bytes 8
    // bytes further, then write indexes 1 and 2.
    int vOffset = index2Offset(pIndex);
    if (pIndex < vCurrentSize) {
      System.arraycopy(fRawEntries, vOffset, fRawEntries, vOffset + vCountToAdd * getFixedLengthEntry(), (vCurrentSize - pIndex) * getFixedLengthEntry());
    }
    Iterator<? extends E> vIt = pC.iterator();
    while (vIt.hasNext()) {
      writeEntry(vIt.next(), pIndex++);
    }
    setDirty();
    return true;
  }

  @Override
  public boolean removeAll(Collection<?> pC) {
    throw new ScException("not implemented");
  }

  @Override
  public boolean retainAll(Collection<?> pC) {
    throw new ScException("not implemented");
  }

  @Override
  public void clear() {
    // Copies out of a shared buffer if needed and marks the value dirty; the private array keeps
    // its capacity.
    isolateBufferForUpdates(0);
    fSize = 0;
    setDirty();
  }

  @Override
  public E get(int pIndex) {
    assert pIndex >= 0 && pIndex < fSize;
    return readEntry(pIndex);
  }

  @Override
  public E set(int pIndex, E pElement) {
    assert pIndex >= 0 && pIndex <= fSize;
    // Isolating at the current size makes sure the write never lands in the reader's buffer; the
    // old entry is decoded before it is overwritten.
    isolateBufferForUpdates(fSize);
    E vElt = readEntry(pIndex);
    writeEntry(pElement, pIndex);
    return vElt;
  }

  @Override
  public void add(int pIndex, E pElement) {
    assert pIndex >= 0 && pIndex <= fSize;
    int vCurrentSize = fSize;
    isolateBufferForUpdates(fSize + 1);
    fSize++;
    // Computed after isolating, because the buffer and fOffset may have changed; the tail then
    // moves one entry to the right.
    int vOffset = index2Offset(pIndex);
    if (pIndex < vCurrentSize) {
      System.arraycopy(fRawEntries, vOffset, fRawEntries, vOffset + getFixedLengthEntry(), (vCurrentSize - pIndex) * getFixedLengthEntry());
    }
    writeEntry(pElement, pIndex);
  }

  @Override
  public E remove(int pIndex) {
    assert pIndex >= 0 && pIndex < fSize;
    // Decoded before the shift overwrites its bytes; removing the last entry needs no copy, so the
    // value is only marked dirty.
    E vElt = readEntry(pIndex);
    if (pIndex < fSize - 1) {
      isolateBufferForUpdates(fSize - 1);
      int vOffset = index2Offset(pIndex);
      System.arraycopy(fRawEntries, vOffset + getFixedLengthEntry(), fRawEntries, vOffset, (fSize - pIndex - 1) * getFixedLengthEntry());
    } else {
      setDirty();
    }
    fSize--;
    return vElt;
  }

  @Override
  public int indexOf(Object pO) {
    for (int i = 0; i < fSize; i++) {
      if (readEntry(i).equals(pO)) {
        return i;
      }
    }
    return -1;
  }

  @Override
  public int lastIndexOf(Object pO) {
    for (int i = fSize - 1; i >= 0; i--) {
      if (readEntry(i).equals(pO)) {
        return i;
      }
    }
    return -1;
  }

  @Override
  public ListIterator<E> listIterator() {
    throw new ScException("not implemented");
  }

  @Override
  public ListIterator<E> listIterator(int pIndex) {
    throw new ScException("not implemented");
  }

  @Override
  public List<E> subList(int pFromIndex, int pToIndex) {
    assert pFromIndex >= 0 && pFromIndex <= fSize;
    assert pToIndex >= 0 && pToIndex <= fSize;
    assert pFromIndex <= pToIndex;
    return new SubList(pFromIndex, pToIndex);
  }

  /* Internal implementation */

  @Override
  public boolean isConcurrentReadAccessAware() {
    return true;
  }

  @Override
  public IValue copyFrom(IValue pFromValue, IValue.CopyObjective pObjective) {
    ValueListImmutableFixed<E> vFrom = (ValueListImmutableFixed<E>) pFromValue;
    // Isolating first drops the entries a subclass cached from the former content. The copy keeps
    // 10 spare entries and always starts at offset 0.
    isolateBufferForUpdates(0);
    int vLen = (vFrom.fSize + 10) * getFixedLengthEntry();
    fRawEntries = new byte[vLen];
    System.arraycopy(vFrom.fRawEntries, vFrom.fOffset, fRawEntries, 0, vFrom.fSize * getFixedLengthEntry());
    fOffset = 0;
    fSize = vFrom.fSize;
    setDirty();
    return this;
  }

  @Override
  public void writeValue(IStructWriter pWriter) {
    // Only the live byte range is handed to the writer, so spare capacity and the bytes around it
    // in a shared buffer are never written.
    assert fRawEntries.length >= fSize * getFixedLengthEntry() + fOffset;
    pWriter.addAsValue(this, fRawEntries, fOffset, fSize * getFixedLengthEntry());
  }

  protected void isolateBufferForUpdates(int pMinCapacity) {
    // A change to a value whose entries are still in the shared reader buffer (read from a record,
    // maybe already dirty by the removal of its last entry) copies them out, so writes never touch
    // that buffer. Example: 8-byte entries, 3 entries and pMinCapacity 0 give (3+10)*8 = 104 bytes.
    if (!fDirty) {
      setDirty();
    }
    if (fOffset != 0) {
      byte[] vNew = new byte[(Math.max(pMinCapacity, fSize) + 10) * getFixedLengthEntry()];
      System.arraycopy(fRawEntries, fOffset, vNew, 0, fSize * getFixedLengthEntry());
      fRawEntries = vNew;
      fOffset = 0;
      return;
    }
    // Growth of a private buffer: with 8-byte entries, a 96-byte array and pMinCapacity 13, 104 >
    // 96, so a 184-byte array (23 entries) replaces it; the buffer never shrinks.
    if (fRawEntries.length < pMinCapacity * getFixedLengthEntry()) {
      byte[] vNew = new byte[(pMinCapacity + 10) * getFixedLengthEntry()];
      System.arraycopy(fRawEntries, fOffset, vNew, 0, fSize * getFixedLengthEntry());
      fRawEntries = vNew;
    }
  }

  protected int index2Offset(int pIndex) {
    // Example: fOffset 40, 8-byte entries and index 3 give byte offset 64.
    return pIndex * getFixedLengthEntry() + fOffset;
  }

  /**
   * Byte size of every entry; all offsets and capacities are multiples of it.
   */
  protected abstract int getFixedLengthEntry();

  /**
   * Decodes entry pIndex; the base class keeps entry i's bytes at index2Offset(i) and moves them
   * when entries shift.
   */
  protected abstract E readEntry(int pIndex);

  protected abstract void writeEntry(E pElement, int pIndex);
  
}
