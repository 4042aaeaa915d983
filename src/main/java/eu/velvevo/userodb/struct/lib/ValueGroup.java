/*
 * Stored group that adds a display name to the account fields of its base class and uses the GROUP
 * struct type for storage. The name is written and read as its only own field.
 */
package eu.velvevo.userodb.struct.lib;

import eu.velvevo.orient.recordstruct.IStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueOwner;
import eu.velvevo.orient.recordstruct.impl.IStructWriter;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.userodb.config.UserOdbTypes;

/**
 * Stored group: its display name on top of the common account fields.
 */
public class ValueGroup extends ValueUserGroupAbstract<ValueGroup> {

  protected String fName;

  public ValueGroup() {
  }

  public ValueGroup(String pAccount, IValueOwner pOwner) {
    super(pAccount, pOwner);
  }

  @Override
  public IStruct<ValueGroup> getStruct() {
    return UserOdbTypes.GROUP;
  }

  public String getName() {
    return fName;
  }

  public void setName(String pName) {
    fName = pName;
    // Marks the value as changed so the new name gets saved; copyFrom and readFields set the field
    // directly without this.
    setDirty();
  }

  @Override
  public <RET extends IValue<ValueGroup>> RET copyFrom(IValue<?> pFrom, CopyObjective pObjective) {
    // pFrom must be a ValueGroup or the cast fails; the name is copied before the base class
    // copies its fields and returns.
    fName = ((ValueGroup) pFrom).fName;
    return super.copyFrom(pFrom, pObjective);
  }

  @Override
  protected void writeFields(IStructWriter pWriter) {
    pWriter.addAsString(fName);
  }

  @Override
  protected void readFields(StructReader pReader) {
    // Reads back the one string writeFields writes; any added field must be written and read in
    // the same order.
    fName = readOpt(pReader);
  }
}
