/*
 * Holds a list of ScId values as one updatable record value, and each alias is attached to this
 * value as its owner. add attaches an alias, stores it and marks this value dirty. onPersist,
 * accept and copyFrom pass each call on to every alias. writeValue stores a count followed by each
 * alias, and initFromStream reads that count back and then reads the same number of aliases into
 * the list, with this value set as the reader's owner.
 */
package eu.velvevo.wspodb.struct.lib;

import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.IStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueInitable;
import eu.velvevo.orient.recordstruct.IValueVisitor;
import eu.velvevo.orient.recordstruct.impl.IStructWriter;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.value.ValueUpdatableAbstract;
import eu.velvevo.wspodb.config.WspOdbTypes;

import java.util.ArrayList;
import java.util.List;

/**
 * Former ScIds of a content (taken over from merged contents), each still indexed to its record.
 */
public class ValueScIdAliases extends ValueUpdatableAbstract<List<ValueScId>> implements IValueInitable {

  /**
   * Starts with room for two entries; getPojo returns this live list itself, so changes made
   * through it skip setDirty.
   */
  protected ArrayList<ValueScId> fAliases = new ArrayList<>(2);

  @Override
  public IStruct<ValueScIdAliases> getStruct() {
    return WspOdbTypes.SCID_ALIASES;
  }

  @Override
  public List<ValueScId> getPojo() {
    return fAliases;
  }

  public void add(ValueScId pScId) {
    // The alias is attached to this value before it is stored, and setDirty then makes sure the
    // new entry gets written.
    pScId.attach(this);
    fAliases.add(pScId);
    setDirty();
  }

  @Override
  public void onPersist(PersistStep pStep, IRecordStruct<?> pRecord, boolean pRemovedValue) {
    for (ValueScId vScId : fAliases)
      vScId.onPersist(pStep, pRecord, pRemovedValue);
    // Every alias gets the persist step for pRecord before the base class handles this value.
    super.onPersist(pStep, pRecord, pRemovedValue);
  }

  @Override
  public IValueVisitor.Result accept(IValueVisitor pVisitor) {
    IValueVisitor.Result vResult = pVisitor.visitValue(this);
    // Aliases are visited only when the visitor asks to go on into children, and a stopVisiting
    // from any alias ends the whole walk at once.
    if (vResult == IValueVisitor.Result.gotoNext)
      for (ValueScId vScId : fAliases)
        if (vScId.accept(pVisitor) == IValueVisitor.Result.stopVisiting)
          return IValueVisitor.Result.stopVisiting;
    return vResult.returnResult();
  }

  @SuppressWarnings("unchecked")
  @Override
  public <RET extends IValue<List<ValueScId>>> RET copyFrom(IValue<?> pFromValue, CopyObjective pObjective) {
    // Copies are appended to the current list and do not replace it, so a value that already holds
    // aliases keeps them; each copy is made with this value as its new owner.
    for (ValueScId vScId : ((ValueScIdAliases) pFromValue).fAliases)
      add(vScId.copy(this, pObjective));
    return (RET) this;
  }

  @Override
  public void writeValue(IStructWriter pWriter) {
    pWriter.startValue(getStruct(), IStruct.DYNAMICLENGTH_MAX_FOR_2_BYTES);
    // The count comes first so that initFromStream knows how many aliases to read.
    pWriter.addAsIntDynLength(fAliases.size());
    for (ValueScId vScId : fAliases)
      vScId.writeValue(pWriter);
    pWriter.endValue(getStruct());
  }

  @Override
  public void initFromStream(IStruct<?> pStruct, StructReader pReader, int pLen, boolean pInitFromDb) {
    int vCount = pReader.getAsIntDynLength();
    // Pushing this value as owner lets each alias that is read be built under it, and the popOwner
    // after the loop must match this push.
    pReader.pushOwner(this);
    for (int i = 0; i < vCount; i++)
      fAliases.add(pReader.getAsValue());
    pReader.popOwner();
    // A value read from the database starts clean, while one read from any other stream starts
    // dirty and will be written.
    fDirty = !pInitFromDb;
  }

  @Override
  public void initFromPojo(IStruct<?> pStruct, Object pPojo) {
  }
}
