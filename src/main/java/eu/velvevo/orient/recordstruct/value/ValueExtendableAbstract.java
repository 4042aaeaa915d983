/*
 * Attaches a growable list of extension values to a value, keyed by the identity of each
 * extension's struct, with at most one live extension per struct after getOrCreateExtension or
 * putExtension. Every public lookup or change first calls unmarshall(), which a subclass can
 * override to load its content before use. Removed extensions are parked in fDeletedExtensions
 * until unsetDirty() clears it, so that onPersist can still call them with the removed flag set
 * before it calls the live ones. Writing stores the count followed by each extension, and reading
 * rebuilds the array with this value as owner. Visitors and events are passed on to each live
 * extension in array order.
 */
package eu.velvevo.orient.recordstruct.value;

import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.IStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueExtendable;
import eu.velvevo.orient.recordstruct.IValueOwner;
import eu.velvevo.orient.recordstruct.IValueVisitor;
import eu.velvevo.orient.recordstruct.impl.IStructWriter;
import eu.velvevo.orient.recordstruct.impl.StructReader;

/**
 * Cette classe de base est à implémenter pour les sous-classes de {@link IValueExtendable}
 */
public abstract class ValueExtendableAbstract<T> extends ValueUpdatableAbstract<T> implements IValueExtendable<T> {

  protected static final byte VERS_SER_EXTENDABLE = Byte.MIN_VALUE;

  /**
   * Les extensions, null si pas d'ext.
   */
  protected IValue<?>[] fExtensions;

  /**
   * Number of live extensions packed at the front of fExtensions; slots at or past this index are
   * spare, and every loop is bounded by this count rather than by the array length.
   */
  protected int         fExtensionsCount;

  /**
   * Si non null, contient les ext supprimées depuis le dernier unsetDirty().
   * Les entrées null sont des emplacements libres.<br>
   * Permet à ces ext de callback le onPersist() pour faire le traitement de désindexation.
   */
  protected IValue<?>[] fDeletedExtensions;

  public ValueExtendableAbstract() {

  }

  public ValueExtendableAbstract(IValueOwner pOwner) {
    super(pOwner);
  }

  protected ValueExtendableAbstract(IValueOwner pOwner, boolean pIsDirty) {
    super(pOwner, pIsDirty);
  }

  /* IValueExtendable Impl */

  @Override
  public <E extends IValue<?>> E getExtension(IStruct<E> pStruct) {
    // Linear scan that compares structs by reference, so two distinct struct instances never match
    // each other; with a count of 0 the possibly null array is never touched and null is returned.
    unmarshall();
    for (int i = 0; i < fExtensionsCount; i++) {
      if (fExtensions[i].getStruct() == pStruct) {
        return (E) fExtensions[i];
      }
    }
    return null;
  }

  @Override
  public <E extends IValue<?>> E getOrCreateExtension(IStruct<E> pStruct) {
    E vResult = getExtension(pStruct);
    if (vResult != null) {
      return vResult;
    }
    // The new extension is built with this value as its owner and goes to the end of the array, so
    // creation order is the order writeExtandable later writes.
    vResult = pStruct.toValue(null, this);
    appendExt(vResult);
    return vResult;
  }

  @Override
  public <E extends IValue<?>> E deleteExtension(IStruct<E> pStruct) {
    unmarshall();
    for (int i = 0; i < fExtensionsCount; i++) {
      if (fExtensions[i].getStruct() == pStruct) {
        @SuppressWarnings("unchecked")
        final E vOld = (E)fExtensions[i];
        // The removed extension moves to the deleted array rather than being dropped, so the next
        // onPersist still reaches it.
        deleteExt(i);
        return vOld;
      }
    }
    return null;
  }

  @Override
  public <E extends IValue<?>> E putExtension(E pValue) {
    unmarshall();
    IStruct<?> vStruct = pValue.getStruct();
    E vOld = null;
    for (int i = 0; i < fExtensionsCount; i++) {
      // An existing extension for the same struct is moved to the deleted array, and the new value
      // is always appended at the end, so a replaced extension changes position; the last match
      // found is returned, or null.
      if (fExtensions[i].getStruct() == vStruct) {
        @SuppressWarnings("unchecked")
        final E tmpVOld = (E)fExtensions[i];
        vOld = tmpVOld;
        deleteExt(i);
      }
    }
    appendExt(pValue);
    return vOld;
  }

  @Override
  public int deleteAllExtensions() {
    unmarshall();
    // Example: a deleted array of length 5 holding 2 entries and 4 live extensions gives a first
    // free slot of 2; since 2+4 > 5 it grows to 6, keeping the first 2, and the live ones fill
    // slots 2 to 5.
    int vCount = fExtensionsCount;
    if (fDeletedExtensions == null) {
      fDeletedExtensions = new IValue<?>[vCount];
    }
    // If no slot is free, the offset stays at the array length and the array is grown by the full
    // count.
    int vDeletedExtOffset = fDeletedExtensions.length;
    // On recherche le (début) premier emplacement dispo.
    for (int i = 0; i < fDeletedExtensions.length; i++) {
      if (fDeletedExtensions[i] == null) {
        vDeletedExtOffset = i;
        break;
      }
    }
    // Augmentation de la capacité au besoin
    if (fDeletedExtensions.length < vDeletedExtOffset + vCount) {
      IValue<?>[] vNew = new IValue<?>[vDeletedExtOffset + vCount];
      System.arraycopy(fDeletedExtensions, 0, vNew, 0, vDeletedExtOffset);
      fDeletedExtensions = vNew;
    }
    // Copie des deleted ext
    for (int i = 0; i < vCount; i++) {
      fDeletedExtensions[vDeletedExtOffset++] = fExtensions[i];
      // Live slots are nulled so they no longer hold the values; the array itself is kept for
      // later appends.
      fExtensions[i] = null;
    }
    fExtensionsCount = 0;
    return vCount;
  }

  @Override
  public void onPersist(IValue.PersistStep pStep, IRecordStruct<?> pRecord, boolean pRemovedValue) {
    unmarshall();
    if (fDeletedExtensions != null) {
      // The loop stops at the first null because deleteExt and deleteAllExtensions both fill the
      // first free slot, which keeps deleted entries packed from index 0. Deleted ones always get
      // pRemovedValue true, live ones get the caller's flag, and the superclass runs last.
      for (int i = 0; i < fDeletedExtensions.length && fDeletedExtensions[i] != null; i++) {
        fDeletedExtensions[i].onPersist(pStep, pRecord, true);
      }
    }
    if (fExtensionsCount > 0) {
      for (int i = 0; i < fExtensionsCount; i++) {
        fExtensions[i].onPersist(pStep, pRecord, pRemovedValue);
      }
    }
    super.onPersist(pStep, pRecord, pRemovedValue);
  }

  @Override
  public Object onOwnedValueEvent(String pEvent, final IValue pOwnedValue, Object pParams) {

    // An owned extension asking to be removed is deleted through its struct; the answer is TRUE
    // only if it was found, and any other event yields null.
    if (pEvent.equals("removeThisValue")) {
      return deleteExtension(pOwnedValue.getStruct()) != null ? Boolean.TRUE : Boolean.FALSE;
    }

    return null;
  }

  @Override
  public IValueVisitor.Result accept(IValueVisitor pVisitor) {
    // Extensions are visited only when visitValue answers gotoNext; a stopVisiting from any
    // extension ends the walk, and otherwise vResult.returnResult() decides what is passed up.
    IValueVisitor.Result vResult = pVisitor.visitValue(this);
    if (vResult == IValueVisitor.Result.gotoNext) {
      if (acceptExtandable(pVisitor) == IValueVisitor.Result.stopVisiting) {
        return IValueVisitor.Result.stopVisiting;
      }
    }
    return vResult.returnResult();
  }

  @Override
  public void onEvent(String pEvent, boolean pForceUnmarshall, boolean pDispatchInSubRecord, Object pParams) {
    onEventExtandable(pEvent, pForceUnmarshall, pDispatchInSubRecord, pParams);
  }

  /* Internal Impl */

  @Override
  protected void unsetDirty() {
    // The deleted list lives only until the value is clean again, which ends the onPersist
    // callbacks for those extensions.
    fDeletedExtensions = null;
    super.unsetDirty();
  }

  @Override
  public <RET extends IValue<T>> RET copyFrom(IValue<?> pFromValue, IValue.CopyObjective pObjective) {
    unmarshall();
    // The source must be a ValueExtendableAbstract or the cast throws; a target that already has
    // extensions throws, otherwise each source extension is copied with this value as owner into
    // an array sized exactly to the count.
    ValueExtendableAbstract<?> vFrom = (ValueExtendableAbstract<?>) pFromValue;
    if (fExtensionsCount > 0) {
      throw new ScException("Merge extendable value not implemented.");
    } else if (vFrom.fExtensionsCount > 0) {
      fExtensionsCount = vFrom.fExtensionsCount;
      fExtensions = new IValue<?>[fExtensionsCount];
      for (int i = 0; i < fExtensionsCount; i++) {
        fExtensions[i] = vFrom.fExtensions[i].copy(this, pObjective);
      }
    }
    setDirty();
    return (RET) this;
  }

  protected void writeExtandable(IStructWriter pWriter) {
    unmarshall();
    // The order (label, dynamic-length count, then each value) must match what readExtandable
    // reads back.
    pWriter.info("countExtensions");
    pWriter.addAsIntDynLength(fExtensionsCount);
    if (fExtensionsCount > 0) {
      for (int i = 0; i < fExtensionsCount; i++) {
        pWriter.addAsValueOrNull(fExtensions[i]);
      }
    }
  }

  protected void readExtandable(StructReader pReader) {
    fExtensionsCount = pReader.getAsIntDynLength();
    if (fExtensionsCount > 0) {
      fExtensions = new IValue<?>[fExtensionsCount];
      // This value is pushed as owner only when it is not already on top, so the values read get
      // it as their owner, and only a push made here is popped.
      boolean vPushOwner = pReader.peekOwner() != this;
      if (vPushOwner) {
        pReader.pushOwner(this);
      }
      for (int i = 0; i < fExtensionsCount; i++) {
        fExtensions[i] = pReader.getAsValue();
      }
      if (vPushOwner) {
        pReader.popOwner();
      }
    }
  }

  protected IValueVisitor.Result acceptExtandable(IValueVisitor pVisitor) {
    unmarshall();
    if (fExtensionsCount > 0) {
      for (int i = 0; i < fExtensionsCount; i++) {
        if (fExtensions[i].accept(pVisitor) == IValueVisitor.Result.stopVisiting) {
          return IValueVisitor.Result.stopVisiting;
        }
      }
    }
    return IValueVisitor.Result.gotoNext;
  }

  protected void onEventExtandable(String pEvent, boolean pForceUnmarshall, boolean pDispatchInSubRecord, Object pParams) {
    // Without the force flag, only the extensions already present are notified.
    if (pForceUnmarshall) {
      unmarshall();
    }
    if (fExtensionsCount > 0) {
      for (int i = 0; i < fExtensionsCount; i++) {
        fExtensions[i].onEvent(pEvent, pForceUnmarshall, pDispatchInSubRecord, pParams);
      }
    }
  }

  /**
   * Surcharger cette méthode si la value doit tester son unmarshallisation avant de faire quoi que ce soit.
   */
  protected void unmarshall() {
  }

  /**
   * Example: 3 live extensions and no deleted array give a new array of 8; the removed value takes
   * the first null slot, or, if none is free, a copy grown by 5 receives it at the old length.
   */
  private void deleteExt(int pIdx) {
    // Stockage des ext suppr dans le tableau des ext suppr.
    if (fDeletedExtensions == null) {
      fDeletedExtensions = new IValue<?>[fExtensionsCount + 5];
    }
    int j=0;
    for (; j < fDeletedExtensions.length; j++) {
      if (fDeletedExtensions[j] == null) {
        fDeletedExtensions[j] = fExtensions[pIdx];
        break;
      }
    }
    if (j == fDeletedExtensions.length) {
      IValue<?>[] vNew = new IValue<?>[fDeletedExtensions.length + 5];
      System.arraycopy(fDeletedExtensions, 0, vNew, 0, fDeletedExtensions.length);
      vNew[fDeletedExtensions.length] = fExtensions[pIdx];
      fDeletedExtensions = vNew;
    }
    // Déplacement du reste du tableau des ext
    if (pIdx < --fExtensionsCount) {
      System.arraycopy(fExtensions, pIdx + 1, fExtensions, pIdx, fExtensionsCount - pIdx);
    } else {
      fExtensions[pIdx] = null;
    }
  }

  /**
   * Capacity starts at 5 slots and grows by 5 each time it is full (5, 10, 15...).
   */
  private <E extends IValue<?>> void appendExt(E pValue) {
    // Creation de extensions ou si besoin d'etre agrandi.
    if (fExtensions == null) {
      fExtensions = new IValue<?>[5];
    } else if (fExtensions.length == fExtensionsCount) {
      IValue<?>[] vNew = new IValue<?>[fExtensionsCount + 5];
      System.arraycopy(fExtensions, 0, vNew, 0, fExtensionsCount);
      fExtensions = vNew;
    }
    fExtensions[fExtensionsCount++] = pValue;
  }
}
