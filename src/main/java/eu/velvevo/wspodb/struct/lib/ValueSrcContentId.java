/*
 * Extends the source content with a ScId value and two optional touch stamps, which are written
 * ahead of the inherited fields and read back in the same order. The ScId is built in initFromPojo
 * or read in readFields, and onPersist, copyFrom and writeFields use it without a null check, so
 * it must be set before these are called. getExtension and getOrCreateExtension answer the SCID
 * struct from this field. On the updateTouchStamp event the root stamp follows a dirty value and
 * the content stamp follows a dirty blob, and both get the same counter value.
 */
package eu.velvevo.wspodb.struct.lib;

import eu.velvevo.orient.manager.counter.ICounterMgr;
import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.IStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.impl.IStructWriter;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.wspodb.config.WspOdbTypes;
import eu.velvevo.wspodb.struct.IValueSrcContentId;
import eu.velvevo.wspodb.struct.IValueStamp;
import eu.velvevo.wspodb.struct.lib.synch.ValueStamp;

/**
 * Source content with an id (its SCID extension, always present) and touch stamps: the root stamp
 * moves on each change of the value, the content stamp on each change of its binary content.
 */
public class ValueSrcContentId extends ValueSrcContent implements IValueSrcContentId<ValueSrcContent> {

  protected ValueScId fScId;
  protected ValueStamp fRootStamp;
  protected ValueStamp fContentStamp;

  @Override
  public IStruct<ValueSrcContentId> getStruct() {
    return WspOdbTypes.SRC_CONTENT_ID;
  }

  @Override
  public ValueScId getScId() {
    return fScId;
  }

  @Override
  public IValueStamp getRootStamp() {
    return fRootStamp;
  }

  @Override
  public IValueStamp getContentStamp() {
    return fContentStamp;
  }

  @SuppressWarnings("unchecked")
  @Override
  public <E extends IValue<?>> E getExtension(IStruct<E> pStruct) {
    // SCID is answered from the dedicated field, so it is never looked up or created among the
    // generic extensions.
    return pStruct == WspOdbTypes.SCID ? (E) fScId : super.getExtension(pStruct);
  }

  @SuppressWarnings("unchecked")
  @Override
  public <E extends IValue<?>> E getOrCreateExtension(IStruct<E> pStruct) {
    return pStruct == WspOdbTypes.SCID ? (E) fScId : super.getOrCreateExtension(pStruct);
  }

  /**
   * "updateTouchStamp" without a stamp takes a new one from the "touchStampFactory" manager, and
   * the stamps of this value and of its extensions that changed get it.
   */
  @Override
  public void onEvent(String pEvent, boolean pForceUnmarshall, boolean pDispatchInSubRecord, Object pParams) {
    // The event name is compared with ==, so callers must pass the same string instance as this
    // literal.
    if (pEvent == "updateTouchStamp") {
      // One counter value is taken per event and given to both stamps, so they match when both
      // change in the same event.
      if (pParams == null)
        pParams = ((ICounterMgr) getDb().getManager("touchStampFactory")).nextValue();
      // Each stamp is created only when first needed; when this value is not dirty, the old root
      // stamp is kept as it is.
      if (isDirty()) {
        if (fRootStamp == null)
          fRootStamp = new ValueStamp(this);
        fRootStamp.setTouchStamp((Long) pParams);
      }
      // The content stamp moves only when the blob itself is dirty.
      if (fContent != null && fContent.isDirty()) {
        if (fContentStamp == null)
          fContentStamp = new ValueStamp(this);
        fContentStamp.setTouchStamp((Long) pParams);
      }
    }
    // The base class gets the event after the stamps are set, and pParams now holds the stamp that
    // was used.
    super.onEvent(pEvent, pForceUnmarshall, pDispatchInSubRecord, pParams);
  }

  @Override
  public void onPersist(PersistStep pStep, IRecordStruct<?> pRecord, boolean pRemovedValue) {
    fScId.onPersist(pStep, pRecord, pRemovedValue);
    super.onPersist(pStep, pRecord, pRemovedValue);
  }

  @Override
  protected IValue<?>[] getSubValues() {
    // The ScId and stamps are visited after the content and the children.
    return new IValue<?>[] { fContent, fChildren, fScId, fRootStamp, fContentStamp };
  }

  @SuppressWarnings("unchecked")
  @Override
  public <RET extends IValue<ValueSrcContent>> RET copyFrom(IValue<?> pFromValue, CopyObjective pObjective) {
    super.copyFrom(pFromValue, pObjective);
    // Stamps are not copied; the source ScId is copied into this value's existing ScId.
    fScId.copyFrom(((ValueSrcContentId) pFromValue).fScId, pObjective);
    return (RET) this;
  }

  @Override
  protected void writeFields(IStructWriter pWriter) {
    // Written with writeValue and not as an optional value, and readFields matches this with
    // getAsValue.
    fScId.writeValue(pWriter);
    pWriter.addAsValueOrNull(fRootStamp);
    pWriter.addAsValueOrNull(fContentStamp);
    super.writeFields(pWriter);
  }

  @Override
  protected void readFields(StructReader pReader) {
    fScId = pReader.getAsValue();
    fRootStamp = pReader.getAsValueOrNull();
    fContentStamp = pReader.getAsValueOrNull();
    super.readFields(pReader);
  }

  @Override
  public void initFromPojo(IStruct<?> pStruct, Object pPojo) {
    super.initFromPojo(pStruct, pPojo);
    // Every new value gets a fresh ScId built from no pojo, with this value as owner.
    fScId = WspOdbTypes.SCID.toValue(null, this);
  }
}
