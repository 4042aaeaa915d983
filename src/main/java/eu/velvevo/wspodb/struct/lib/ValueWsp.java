/*
 * Holds a value made of a title, a description, a metadata blob, an optional stamp and an optional
 * property dictionary, decoded lazily from its serialized form. Every getter and setter calls
 * unmarshall() before touching a field, so readFromStream has filled the fields by the time they
 * are used, and setters mark the value dirty so writeToStream re-encodes it. Persist callbacks,
 * events and visitors are passed on to the blob and to the stamp when they exist. The stream
 * starts with a version byte, and the properties field is read only when that byte is at least
 * VERS_SER_WSP_1.
 */
package eu.velvevo.wspodb.struct.lib;

import eu.velvevo.orient.manager.blob.IValueBlob;
import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.IStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueInitable;
import eu.velvevo.orient.recordstruct.IValueOwner;
import eu.velvevo.orient.recordstruct.IValueVisitor;
import eu.velvevo.orient.recordstruct.impl.IStructWriter;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.lib.base.ValueBlob;
import eu.velvevo.orient.recordstruct.lib.base.ValueDictionary;
import eu.velvevo.orient.recordstruct.struct.ConversionException;
import eu.velvevo.orient.recordstruct.value.ValueUpdatableLazyAbstract;
import eu.velvevo.wspodb.config.WspOdbTypes;
import eu.velvevo.wspodb.struct.IValueStamp;
import eu.velvevo.wspodb.struct.IValueWsp;
import eu.velvevo.wspodb.struct.lib.synch.ValueStamp;
import eu.velvevo.wspodb.wsp.IVersionController;

public class ValueWsp extends ValueUpdatableLazyAbstract<ValueWsp> implements IValueWsp, IValueInitable {

  /**
   * readFromStream treats any version byte below VERS_SER_WSP_1, such as this one, as a layout
   * with no properties field.
   */
  protected static final byte VERS_SER_WSP = -128;
  protected static final byte VERS_SER_WSP_1 = -127; // version courante, avec les propriétés

  protected String fTitle = "";
  protected String fDescription = "";
  protected IValueBlob fWspMeta;
  protected IValueStamp fStamp;
  protected ValueDictionary<IValue<?>> fProperties;

  /**
   * Leaves fWspMeta null until initFromPojo or readFromStream assigns it.
   */
  public ValueWsp() {

  }

  /**
   * Creates an empty metadata blob owned by this value, so writeToStream and copyFrom find a
   * non-null fWspMeta.
   */
  public ValueWsp(IValueOwner pOwner) {
    super(pOwner);
    fWspMeta = new ValueBlob(this);
  }

  @Override
  public IStruct<ValueWsp> getStruct() {
    return WspOdbTypes.WSP;
  }

  @Override
  public String getTitle() {
    unmarshall();
    return fTitle;
  }

  @Override
  public void setTitle(String pTitle) {
    unmarshall();
    fTitle = pTitle;
    setDirty();
  }

  @Override
  public String getDescription() {
    unmarshall();
    return fDescription;
  }

  @Override
  public void setDescription(String pDesc) {
    unmarshall();
    fDescription = pDesc;
    setDirty();
  }

  @Override
  public IValueBlob getWspMeta() {
    unmarshall();
    return fWspMeta;
  }

  /**
   * Returns null when no properties were read or created; getOrCreateProperties is the way to get
   * a dictionary that can be filled.
   */
  public ValueDictionary<IValue<?>> getProperties() {
    unmarshall();
    return fProperties;
  }

  /**
   * The dictionary is created on demand with this value as owner; if it stays empty, writeToStream
   * stores null, so it reads back as absent.
   */
  public ValueDictionary<IValue<?>> getOrCreateProperties() {
    unmarshall();
    if (fProperties == null) {
      fProperties = new ValueDictionary<>(this);
    }
    return fProperties;
  }

  /**
   * Unlike fProperties, the stamp is created on first access, so this never returns null even when
   * the stream held no stamp.
   */
  @Override
  public IValueStamp getStamp() {
    unmarshall();
    if (fStamp == null) {
      fStamp = new ValueStamp(this);
    }
    return fStamp;
  }

  /**
   * The blob and the stamp get the step before the base class; a stamp that was never read or
   * created is skipped.
   */
  @Override
  public void onPersist(PersistStep pStep, IRecordStruct<?> pRecord, boolean pRemovedValue) {
    if (fWspMeta != null) {
      fWspMeta.onPersist(pStep, pRecord, pRemovedValue);
    }
    if (fStamp != null) {
      fStamp.onPersist(pStep, pRecord, pRemovedValue);
    }
    super.onPersist(pStep, pRecord, pRemovedValue);
  }

  /**
   * A touch-stamp update applies only while this value has pending changes, and it creates the
   * stamp if needed; every other event goes only to a stamp that already exists.
   */
  @Override
  public void onEvent(String pEvent, boolean pForceUnmarshall, boolean pDispatchInSubRecord, Object pParams) {
    if (pForceUnmarshall) {
      unmarshall();
    }
    if (pEvent == "updateTouchStamp") { // le wsp a été modifié, on met à jour son touchstamp
      if (isDirty()) {
        // For this event pParams must be a Long, or the cast throws ClassCastException.
        Long vNewTS = (Long) pParams;
        getStamp().setTouchStamp(vNewTS);
      }
    } else {
      if (fStamp != null) {
        fStamp.onEvent(pEvent, pForceUnmarshall, pDispatchInSubRecord, pParams);
      }
    }
  }

  /**
   * The blob and the stamp are visited only when the visitor returns gotoNext for this value; a
   * stopVisiting from either child ends the walk at once.
   */
  @Override
  public IValueVisitor.Result accept(IValueVisitor pVisitor) {
    unmarshall();
    IValueVisitor.Result vResult = pVisitor.visitValue(this);
    if (vResult == IValueVisitor.Result.gotoNext) {
      if (fWspMeta != null) {
        if (fWspMeta.accept(pVisitor) == IValueVisitor.Result.stopVisiting) {
          return IValueVisitor.Result.stopVisiting;
        }
      }
      if (fStamp != null) {
        if (fStamp.accept(pVisitor) == IValueVisitor.Result.stopVisiting) {
          return IValueVisitor.Result.stopVisiting;
        }
      }
    }
    return vResult.returnResult();
  }

  /**
   * The blob content is always copied, while the stamp is taken from the source only for a move,
   * either as a new copy or by overwriting the existing stamp; title, description and properties
   * are not copied here.
   */
  @Override
  public <RET extends IValue<ValueWsp>> RET copyFrom(IValue<?> pFromValue, CopyObjective pObjective) {
    ValueWsp vFrom = (ValueWsp) pFromValue;
    fWspMeta.writeFrom(vFrom.getWspMeta(), false);
    if (pObjective == CopyObjective.forMove) {
      // Seul un move reprend les stamps de la source
      if (vFrom.fStamp != null) {
        if (fStamp == null) {
          fStamp = vFrom.fStamp.copy(this, pObjective);
        } else {
          fStamp.copyFrom(vFrom.fStamp, pObjective);
        }
      }
    }
    return (RET) this;
  }

  /**
   * Copie du wsp pour une nouvelle version, par duplication.
   */
  public ValueWsp copyForVersion(IValueOwner pNewOwner, IVersionController.INetVersionEngine pNetVersBuilder, Object... pOptions) {
    return (ValueWsp) copy(pNewOwner, CopyObjective.forDuplicate);
  }

  @Override
  protected void writeToStream(IStructWriter pWriter) {
    // Layout: version byte, title, description, blob, nullable stamp, nullable properties;
    // readFromStream must read the fields in exactly this order.
    pWriter.startValue(getStruct(), IStruct.DYNAMICLENGTH_MAX_FOR_2_BYTES);
    pWriter.addAsByte(VERS_SER_WSP_1);
    pWriter.addAsString(getTitle());
    pWriter.addAsString(getDescription());
    fWspMeta.writeValue(pWriter);
    pWriter.addAsValueOrNull(fStamp);
    pWriter.addAsValueOrNull(fProperties == null || fProperties.isEmpty() ? null : fProperties);
    pWriter.endValue(getStruct());
  }

  @Override
  public void initFromStream(IStruct<?> pStruct, StructReader pReader, int pLen, boolean pInitFromDb) {
    super.initFromStream(pReader, pLen, pInitFromDb);
  }

  /**
   * Only a null pojo is accepted, and any other object throws ConversionException; the result
   * starts with an empty blob.
   */
  @Override
  public void initFromPojo(IStruct<?> pStruct, Object pPojo) {
    if (pPojo != null) {
      throw new ConversionException(pStruct, pPojo);
    }
    fWspMeta = new ValueBlob(this);
  }

  @Override
  protected void readFromStream(StructReader pReader, int pLen, boolean pInitFromDb) {
    byte vVers = pReader.getAsByte();
    // The push/pop pair must enclose every nested read so the stamp, blob and properties are built
    // with this value on the reader's owner stack.
    pReader.pushOwner(this);
    fTitle = pReader.getAsString();
    fDescription = pReader.getAsString();
    fWspMeta = pReader.getAsValue();
    fStamp = pReader.getAsValueOrNull();
    if (vVers >= VERS_SER_WSP_1) {// Les propriétés n'existent qu'à partir de VERS_SER_WSP_1
      fProperties = pReader.getAsValueOrNull();
    }
    pReader.popOwner();
    // A value loaded from the database starts clean, while one read from any other source starts
    // dirty so that it gets written.
    fDirty = !pInitFromDb;
  }
}
