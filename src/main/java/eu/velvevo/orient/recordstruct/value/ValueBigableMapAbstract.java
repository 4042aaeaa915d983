package eu.velvevo.orient.recordstruct.value;

import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.IStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueInitable;
import eu.velvevo.orient.recordstruct.IValueOwner;
import eu.velvevo.orient.recordstruct.IValueVisitor;
import eu.velvevo.orient.recordstruct.impl.IStructWriter;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.lib.base.ValueSubRecord;
import eu.velvevo.orient.recordstruct.lib.primitive.ValueNull;
import eu.velvevo.orient.recordstruct.struct.ConversionException;
import eu.velvevo.orient.recordstruct.struct.IBigableCollectionThreshold;
import eu.velvevo.orient.recordstruct.struct.StructBigableCollectionAbstract;

import java.util.Map;

/**
 * Map counterpart of the bigable collection: the entries live inline or in a sub-record. fWrapped
 * holds the inline map or the ValueSubRecord, and each save picks the form by entry count.
 */
public abstract class ValueBigableMapAbstract<M extends Map<K, V>, K, V> extends ValueUpdatableAbstract<M> implements IBigableCollectionThreshold, IValueInitable {

  protected IStruct<? extends ValueBigableMapAbstract<M, K, V>> fStruct;
  protected IValue<?> fWrapped;

  protected ValueBigableMapAbstract() {}

  protected ValueBigableMapAbstract(IStruct<? extends ValueBigableMapAbstract<M, K, V>> pStruct, IValueOwner pOwner) {
    super(pOwner);
    fStruct = pStruct;
    // Constructors never leave fWrapped null. An empty inline map is the starting form.
    fWrapped = createNewInlineMap(null);
  }

  protected ValueBigableMapAbstract(IStruct<? extends ValueBigableMapAbstract<M, K, V>> pStruct, Map pPojo, IValueOwner pOwner) {
    super(pOwner);
    fStruct = pStruct;
    fWrapped = createNewInlineMap(pPojo);
  }

  protected ValueBigableMapAbstract(IStruct<? extends ValueBigableMapAbstract<M, K, V>> pStruct, StructReader pReader, int pLen, IValueOwner pOwner) {
    super(pOwner, false);
    fStruct = pStruct;
    // Passing true clears the dirty flag, since this content comes from the database.
    readValue(pReader, true);
  }


  @Override
  public IStruct<? extends ValueBigableMapAbstract> getStruct() {
    return fStruct;
  }

  @SuppressWarnings("unchecked")
  @Override
  public M getPojo() {
    // In sub-record form the map is the pojo of the record that the ValueSubRecord holds, so it is
    // unwrapped twice.
    if (fWrapped instanceof ValueSubRecord)
      return (M) ((IRecordStruct<?>) fWrapped.getPojo()).getPojo();
    return (M) fWrapped.getPojo();
  }

  @SuppressWarnings("unchecked")
  @Override
  public <RET extends IValue<M>> RET copyFrom(IValue<?> pFromValue, CopyObjective pObjective) {
    @SuppressWarnings("rawtypes")
    ValueBigableMapAbstract<M, K, V> vFrom = (ValueBigableMapAbstract) pFromValue;
    // Takes the source's current form, inline or sub-record, owned by this value. The next save
    // may change that form.
    fWrapped = vFrom.fWrapped.copy(this, pObjective);
    return (RET) this;
  }

  @SuppressWarnings("unchecked")
  @Override
  public void onPersist(PersistStep pStep, IRecordStruct<?> pRecord, boolean pRemovedValue) {
    // A clean value skips persist steps. A removed value is always forwarded to its wrapped
    // content.
    if (!pRemovedValue && !fDirty)
      return;
    if (pRemovedValue) {
      if (fWrapped != null)
        fWrapped.onPersist(pStep, pRecord, true);
    } else {
      if (pStep.isBeforeSave()) {
        if (fWrapped instanceof ValueSubRecord) {
          // Strictly below the record-to-inline threshold. With both thresholds at 10, 11 entries
          // go to a sub-record and return inline only at 9 or fewer.
          if (getPojo().size() < getBigableCollThreshold().getThresholdRecord2Inline()) {
            // On change de record struct au profit d'une inline
            getDb().enforceTransaction();
            IRecordStruct<IValue<?>> vSubRec = (IRecordStruct<IValue<?>>) ((ValueSubRecord) fWrapped).getPojo();
            // The map taken out of the record is attached to this before the record is deleted.
            fWrapped = (IValue<?>) vSubRec.getValue(); // Cast safe au moment du wrapped
            fWrapped.attach(this);
            vSubRec.delete(); // Le delete extrait detachera
          }
        } else {
          M vMap = getPojo();
          // Strictly greater, so a map exactly at the threshold stays inline.
          if (vMap.size() > getBigableCollThreshold().getThresholdInline2Record()) {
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
      // Runs on whichever form was chosen above, including a sub-record just created or a map just
      // brought back inline.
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
   * Implementation must create a new value used as the default one, and when a change of subrecord is execute
   * 
   * @param pPojo Map
   * @return the new ValueMapAbstract
   */
  protected abstract ValueMapAbstract<M, K, V> createNewInlineMap(Map<?, ?> pPojo);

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
    if (fWrapped == ValueNull.NULL) { // On met une inlineValue par defaut dans le fWrapped (plutot que d'avoir deux cas a gerer tt le tps)
      fWrapped = createNewInlineMap(null);
    }
    // Only database loads clear the flag. Other stream reads leave it as it was.
    if (pInitFromDb)
      fDirty = false;
  }

  // ----------- IValueInitable ----------

  @Override
  public void initFromPojo(IStruct<?> pStruct, Object pPojo) {
    // fStruct is set before the check, so it stays set even when the conversion fails.
    fStruct = (IStruct<? extends ValueBigableMapAbstract<M, K, V>>) pStruct;
    // A null pojo or a map is accepted and starts the value inline. Any other object raises
    // ConversionException.
    if (pPojo != null && !(pPojo instanceof Map)) {
      throw new ConversionException(pStruct, pPojo);
    }
    fWrapped = createNewInlineMap((Map<?, ?>) pPojo);
  }

  @Override
  public void initFromStream(IStruct<?> pStruct, StructReader pReader, int pLen, boolean pInitFromDb) {
    fStruct = (IStruct<? extends ValueBigableMapAbstract<M, K, V>>) pStruct;
    // pInitFromDb decides whether the dirty flag is cleared after reading.
    readValue(pReader, pInitFromDb);
  }


}
