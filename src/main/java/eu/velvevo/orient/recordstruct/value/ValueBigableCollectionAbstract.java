package eu.velvevo.orient.recordstruct.value;

import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.IStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueOwner;
import eu.velvevo.orient.recordstruct.IValueVisitor;
import eu.velvevo.orient.recordstruct.impl.IStructWriter;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.lib.base.ValueSubRecord;
import eu.velvevo.orient.recordstruct.lib.primitive.ValueNull;
import eu.velvevo.orient.recordstruct.struct.IBigableCollectionThreshold;
import eu.velvevo.orient.recordstruct.struct.StructBigableCollectionAbstract;

import java.util.Collection;

/**
 * The collection lives either inline or in a separate sub-record. fWrapped holds the inline value
 * or the ValueSubRecord, and each save picks the form by size thresholds.
 */
public abstract class ValueBigableCollectionAbstract<C extends Collection<E>, E> extends ValueUpdatableAbstract<C> implements IBigableCollectionThreshold {

  protected IStruct<? extends ValueBigableCollectionAbstract<C, E>> fStruct;
  protected IValue<?> fWrapped;

  protected ValueBigableCollectionAbstract() {}

  protected ValueBigableCollectionAbstract(IStruct<? extends ValueBigableCollectionAbstract<C, E>> pStruct, IValueOwner pOwner) {
    super(pOwner);
    fStruct = pStruct;
    // The constructors never leave fWrapped null. An empty inline collection is the starting form.
    fWrapped = createNewInlineCollection(null);
  }

  protected ValueBigableCollectionAbstract(IStruct<? extends ValueBigableCollectionAbstract<C, E>> pStruct, Collection pPojo, IValueOwner pOwner) {
    super(pOwner);
    fStruct = pStruct;
    fWrapped = createNewInlineCollection(pPojo);
  }

  protected ValueBigableCollectionAbstract(IStruct<? extends ValueBigableCollectionAbstract<C, E>> pStruct, StructReader pReader, int pLen, IValueOwner pOwner) {
    super(pOwner, false);
    fStruct = pStruct;
    // Passing true clears the dirty flag, since this content comes from the database.
    readValue(pReader, true);
  }


  @Override
  public IStruct<? extends ValueBigableCollectionAbstract> getStruct() {
    return fStruct;
  }

  @SuppressWarnings("unchecked")
  @Override
  public C getPojo() {
    // In sub-record form the collection is the pojo of the record that the ValueSubRecord holds,
    // so it is unwrapped twice.
    if (fWrapped instanceof ValueSubRecord)
      return (C) ((IRecordStruct<?>) fWrapped.getPojo()).getPojo();
    return (C) fWrapped.getPojo();
  }

  @SuppressWarnings("unchecked")
  @Override
  public <RET extends IValue<C>> RET copyFrom(IValue<?> pFromValue, CopyObjective pObjective) {
    @SuppressWarnings("rawtypes")
    ValueBigableCollectionAbstract<C, E> vFrom = (ValueBigableCollectionAbstract) pFromValue;
    // Takes the source's current form, inline or sub-record, owned by this value. The next save
    // may change that form.
    fWrapped = vFrom.fWrapped.copy(this, pObjective);
    return (RET) this;
  }

  @SuppressWarnings("unchecked")
  @Override
  public void onPersist(PersistStep pStep, IRecordStruct<?> pRecord, boolean pRemovedValue) {
    // A clean value skips persist steps. A removed value is always forwarded so its wrapped
    // content gets the step.
    if (!pRemovedValue && !fDirty)
      return;
    if (pRemovedValue) {
      if (fWrapped != null)
        fWrapped.onPersist(pStep, pRecord, true);
    } else {
      if (pStep.isBeforeSave()) {
        if (fWrapped instanceof ValueSubRecord) {
          // Strictly below the record-to-inline threshold. With both thresholds at 10, 11 elements
          // go to a sub-record and return inline only at 9 or fewer.
          if (getPojo().size() < getBigableCollThreshold().getThresholdRecord2Inline()) {
            // On change de record struct au profit d'une inline
            getDb().enforceTransaction();
            IRecordStruct<IValue<?>> vSubRec = (IRecordStruct<IValue<?>>) ((ValueSubRecord) fWrapped).getPojo();
            // The value taken out of the record is attached to this before the record is deleted.
            fWrapped = (IValue<?>) vSubRec.getValue(); // Cast safe au moment du wrapped
            fWrapped.attach(this);
            vSubRec.delete(); // Le delete extrait detachera
          }
        } else {
          Collection<E> vCollection = getPojo();
          // Strictly greater, so a collection exactly at the threshold stays inline.
          if (vCollection.size() > getBigableCollThreshold().getThresholdInline2Record()) {
            getDb().enforceTransaction();
            ValueSubRecord vNewValueRecord = new ValueSubRecord(this);
            IRecordStruct<IValue<?>> vNewRec = (IRecordStruct<IValue<?>>) vNewValueRecord.getPojo();
            vNewRec.setValue(fWrapped); // Cast safe au moment du wrap
            // The new record is saved before fWrapped points at it.
            vNewValueRecord.saveSubRecord();
            fWrapped = vNewValueRecord;
          }
        }
      }
      // Runs on whichever form was chosen above, including a sub-record just created or a
      // collection just brought back inline.
      fWrapped.onPersist(pStep, pRecord, false);
    }
    // Dirty is cleared only after saving, so every earlier step gets past the early return.
    if (pStep.isAfterSave())
      unsetDirty();
  }

  /**
   * Can be visited
   */
  @Override
  public IValueVisitor.Result accept(IValueVisitor pVisitor) {
    IValueVisitor.Result vResult = pVisitor.visitValue(this);
    // Wrapped content is visited only when the visitor continues past this value.
    if (vResult == IValueVisitor.Result.gotoNext)
      vResult = fWrapped.accept(pVisitor);
    return vResult.returnResult();
  }

  @Override
  public void onEvent(String pEvent, boolean pForceUnmarshall, boolean pDispatchInSubRecord, Object pParams) {
    fWrapped.onEvent(pEvent, pForceUnmarshall, pDispatchInSubRecord, pParams);
  }

  /**
   * Unset the dirty state of this value.
   */
  @Override
  protected void unsetDirty() {
    if (fDirty) {
      fDirty = false;
      // Les children inline propageront par eux meme et on ne propage pas dans les subrecord car ils competent (on existe par eux et la transaction en manque
      // plus)
    }
  }

  /**
   * Permits to override the basic struct threshold. By default it look at the struct to find a threshold or return the default one.
   *
   * @return le IBigableCollectionThreshold a utiliser pour cette value.
   */
  protected IBigableCollectionThreshold getBigableCollThreshold() {
    // Subclasses may return another threshold source. This default returns the struct's values or
    // the shared defaults.
    return this;
  }

  // ---- IBigableCollectionThreshold ----

  @Override
  public int getThresholdInline2Record() {
    // All four thresholds follow one rule: the struct's own value if it defines thresholds,
    // otherwise the shared default.
    return fStruct instanceof IBigableCollectionThreshold ? ((IBigableCollectionThreshold) fStruct).getThresholdInline2Record() : StructBigableCollectionAbstract.sDefaultThresholdInline2Record;
  }

  @Override
  public int getThresholdRecord2Tree() {
    return fStruct instanceof IBigableCollectionThreshold ? ((IBigableCollectionThreshold) fStruct).getThresholdRecord2Tree() : StructBigableCollectionAbstract.sDefaultThresholdRecord2Tree;
  }

  @Override
  public int getThresholdRecord2Inline() {
    return fStruct instanceof IBigableCollectionThreshold ? ((IBigableCollectionThreshold) fStruct).getThresholdRecord2Inline() : StructBigableCollectionAbstract.sDefaultThresholdRecord2Inline;
  }

  @Override
  public int getThresholdTree2Record() {
    return fStruct instanceof IBigableCollectionThreshold ? ((IBigableCollectionThreshold) fStruct).getThresholdTree2Record() : StructBigableCollectionAbstract.sDefaultThresholdTree2Record;
  }

  // ---- ReaderWriter ----

  /**
   * Implementation must create a new value used as the default one and when a change of subrecord is execute
   * 
   * @param pPojo Collection
   * @return the new ValueCollectionAbstract
   */
  protected abstract ValueCollectionAbstract<C, E> createNewInlineCollection(Collection<?> pPojo);

  @Override
  public void writeValue(IStructWriter pWriter) {
    // The second argument depends only on the form: one fixed value for a sub-record, another for
    // inline content.
    pWriter.startValue(this.getStruct(), (fWrapped instanceof ValueSubRecord ? 16 : IStruct.DYNAMICLENGTH_MAX_FOR_3_BYTES));
    fWrapped.writeValue(pWriter);
    pWriter.endValue(this.getStruct());
  }

  protected void readValue(StructReader pReader, boolean pInitFromDb) {
    pReader.pushOwner(this);
    fWrapped = (IValue<?>) pReader.getAsValue(); // Cast safe definit par le type d'element
    pReader.popOwner();
    if (fWrapped == ValueNull.NULL) { // On met une collection inline par defaut dans le fWrapped (plutot que d'avoir deux cas a gerer tt le tps)
      fWrapped = createNewInlineCollection(null);
    }
    // Only database loads clear the flag. Other stream reads leave it as it was.
    if (pInitFromDb)
      fDirty = false;
  }

}
