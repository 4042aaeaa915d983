/*
 * String value bound to a StructStringCustom that tracks whether it has been saved and forwards
 * each persist step to its struct's onTrigger. The protected constructor passes no pojo to the
 * parent and marks the value not new, while the public one marks it new. writeValue declares a
 * byte length from the character count before writing the characters.
 */
package eu.velvevo.orient.recordstruct.lib.primitive;

import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueOwner;
import eu.velvevo.orient.recordstruct.impl.IStructWriter;
import eu.velvevo.orient.recordstruct.value.ValueImmutableAbstract;

public class ValueStringCustom extends ValueImmutableAbstract<String> {

  protected StructStringCustom fStruct;
  protected boolean fIsNew;

  protected ValueStringCustom(StructStringCustom pStruct) {
    fStruct = pStruct;
    fIsNew = false;
  }

  public ValueStringCustom(StructStringCustom pStruct, String pValue) {
    super(pValue);
    fStruct = pStruct;
    fIsNew = true;
  }

  @Override
  public StructStringCustom getStruct() {
    return fStruct;
  }

  @Override
  public <RET extends IValue<String>> RET copy(IValueOwner pNewOwner, CopyObjective pObjective) {
    return (RET)new ValueStringCustom(getStruct(), getPojo());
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

  @Override
  public void writeValue(IStructWriter pWriter) {
    String vPojo = getPojo();
    // The declared length is the character count times Character.BYTES, so "abc" declares 3 × 2 =
    // 6 bytes for writeChars.
    pWriter.startValue(getStruct(), vPojo.length() * Character.BYTES);
    pWriter.writeChars(vPojo);
    pWriter.endValue(getStruct());
  }

}
