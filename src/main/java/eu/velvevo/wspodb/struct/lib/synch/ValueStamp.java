/*
 * Holds a nullable touch stamp as a Long and writes it as a 9-byte value: one flag byte telling
 * whether a stamp is set, then the eight bytes of a long. Setting or copying a stamp marks the
 * value dirty. Reading from the stream starts the value clean only when the read comes from the
 * database. Reading from a pojo leaves the dirty flag as it is.
 */
package eu.velvevo.wspodb.struct.lib.synch;

import eu.velvevo.orient.recordstruct.IStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueInitable;
import eu.velvevo.orient.recordstruct.IValueOwner;
import eu.velvevo.orient.recordstruct.impl.IStructWriter;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.value.ValueUpdatableAbstract;
import eu.velvevo.wspodb.config.WspOdbTypes;
import eu.velvevo.wspodb.struct.IValueStamp;

/**
 * Touch stamp of a value; its pojo is null until a stamp is set.
 */
public class ValueStamp extends ValueUpdatableAbstract<Long> implements IValueStamp, IValueInitable {

  /**
   * Null means no stamp is set; getPojo returns this field as is.
   */
  protected Long fTouchStamp;

  public ValueStamp() {
  }

  public ValueStamp(IValueOwner pOwner) {
    super(pOwner);
  }

  @Override
  public IStruct<? extends ValueStamp> getStruct() {
    return WspOdbTypes.STAMP;
  }

  @Override
  public Long getPojo() {
    return fTouchStamp;
  }

  @Override
  public void setTouchStamp(Long pTouchStamp) {
    fTouchStamp = pTouchStamp;
    setDirty();
  }

  @SuppressWarnings("unchecked")
  @Override
  public <RET extends IValue<Long>> RET copyFrom(IValue<?> pFromValue, CopyObjective pObjective) {
    // pFromValue must be a ValueStamp, else a ClassCastException is thrown; going through
    // setTouchStamp makes the copy mark this value dirty.
    setTouchStamp(((ValueStamp) pFromValue).fTouchStamp);
    return (RET) this;
  }

  @Override
  public void writeValue(IStructWriter pWriter) {
    pWriter.startValue(getStruct(), 9);
    // The flag lets a null stamp survive the round trip: null is written as false followed by 0L,
    // and initFromStream turns it back into null.
    pWriter.addAsBoolean(fTouchStamp != null);
    pWriter.addAsLong(fTouchStamp != null ? fTouchStamp : 0L);
    pWriter.endValue(getStruct());
  }

  @Override
  public void initFromStream(IStruct<?> pStruct, StructReader pReader, int pLen, boolean pInitFromDb) {
    boolean vSet = pReader.getAsByte() != 0;
    long vStamp = pReader.getAsLong();
    fTouchStamp = vSet ? vStamp : null;
    // A value read from the database matches what is stored, so it starts clean; any other stream
    // source marks it dirty.
    fDirty = !pInitFromDb;
  }

  @Override
  public void initFromPojo(IStruct<?> pStruct, Object pPojo) {
    // Unlike initFromStream, this leaves fDirty unchanged; pPojo must be a Long or null.
    fTouchStamp = (Long) pPojo;
  }
}
