package eu.velvevo.wspodb.struct.lib;

import eu.velvevo.orient.recordstruct.IStruct;
import eu.velvevo.orient.recordstruct.IValueInitable;
import eu.velvevo.orient.recordstruct.IValueOwner;
import eu.velvevo.orient.recordstruct.impl.IStructWriter;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.value.ValueExtendableAbstract;

/**
 * Extendable value stored as a version byte, its own fields (writeFields/readFields) and its
 * extensions; a value without own fields is a marker of its record.
 */
public abstract class ValueExtendableBase<T> extends ValueExtendableAbstract<T> implements IValueInitable {

  public ValueExtendableBase() {
  }

  public ValueExtendableBase(IValueOwner pOwner) {
    super(pOwner);
  }

  @Override
  public void writeValue(IStructWriter pWriter) {
    pWriter.startValue(getStruct(), IStruct.DYNAMICLENGTH_MAX_FOR_2_BYTES);
    pWriter.addAsByte(VERS_SER_EXTENDABLE);
    writeFields(pWriter);
    pWriter.endValue(getStruct());
  }

  /** Writes the fields, extensions last. */
  protected void writeFields(IStructWriter pWriter) {
    writeExtandable(pWriter);
  }

  /** Reads what writeFields wrote, this value being the reader owner. */
  protected void readFields(StructReader pReader) {
    readExtandable(pReader);
  }

  @Override
  public void initFromStream(IStruct<?> pStruct, StructReader pReader, int pLen, boolean pInitFromDb) {
    pReader.skipByte();
    pReader.pushOwner(this);
    readFields(pReader);
    pReader.popOwner();
    fDirty = !pInitFromDb;
  }

  @Override
  public void initFromPojo(IStruct<?> pStruct, Object pPojo) {
  }
}
