/*
 * Integer value bound to a given StructInteger instead of the shared one, tracking whether it has
 * been saved. Values built from a pojo start new and values read from storage start not new.
 * onPersist passes every persist step to the struct's onTrigger and clears the flag once an
 * after-save step arrives.
 */
package eu.velvevo.orient.recordstruct.lib.primitive;

import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueOwner;
import eu.velvevo.orient.recordstruct.impl.StructReader;

public class ValueIntegerCustom extends ValueInteger {

  protected StructInteger fStruct;
  protected boolean fIsNew;

  public ValueIntegerCustom(StructInteger pStruct, Integer pValue) {
    super(pValue);
    fStruct = pStruct;
    fIsNew = true;
  }

  protected ValueIntegerCustom(StructInteger pStruct, StructReader pReader) {
    // Reads the integer here and passes it to the public ValueInteger constructor.
    super(pReader.getAsInteger());
    fStruct = pStruct;
    fIsNew = false;
  }

  @Override
  public StructInteger getStruct() {
    return fStruct;
  }

  @Override
  public <RET extends IValue<Integer>> RET copy(IValueOwner pNewOwner, CopyObjective pObjective) {
    // The copy keeps the struct but starts new, whatever the owner or objective.
    return (RET)new ValueIntegerCustom(getStruct(), getPojo());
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
