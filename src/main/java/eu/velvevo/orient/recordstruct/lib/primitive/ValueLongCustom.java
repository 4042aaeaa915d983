/*
 * Long value bound to a given StructLong instead of the shared one, tracking whether it has been
 * saved. Values built from a pojo start new and values read through the reader constructor start
 * not new. onPersist forwards every persist step to the struct's onTrigger and clears the flag at
 * the after-save step.
 */
package eu.velvevo.orient.recordstruct.lib.primitive;

import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueOwner;
import eu.velvevo.orient.recordstruct.impl.StructReader;

public class ValueLongCustom extends ValueLong {

  protected StructLong fStruct;
  protected boolean fIsNew;

  public ValueLongCustom(StructLong pStruct, Long pValue) {
    super(pValue);
    fStruct = pStruct;
    fIsNew = true;
  }

  protected ValueLongCustom(StructLong pStruct, StructReader pReader) {
    // Reads the long here and passes it to the public ValueLong constructor.
    super(pReader.getAsLong());
    fStruct = pStruct;
    fIsNew = false;
  }

  @Override
  public StructLong getStruct() {
    return fStruct;
  }

  @Override
  public <RET extends IValue<Long>> RET copy(IValueOwner pNewOwner, CopyObjective pObjective) {
    // The copy keeps the struct but starts new, whatever the owner or objective.
    return (RET)new ValueLongCustom(getStruct(), getPojo());
  }

  @Override
  public void onPersist(PersistStep pStep, IRecordStruct<?> pRecord, boolean pRemovedValue) {
    // onTrigger runs before the flag is cleared, so during the after-save step it still sees isNew
    // as true.
    getStruct().onTrigger(this, pStep, pRecord, pRemovedValue);
    if (fIsNew && pStep.isAfterSave())
      fIsNew = false;
  }

  public boolean isNew() {
    return fIsNew;
  }

}
