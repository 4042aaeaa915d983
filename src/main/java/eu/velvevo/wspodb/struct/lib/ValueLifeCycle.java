/*
 * Stores an item's lifecycle: a state string, who set it, the date of the change and an optional
 * stamp. Values are read lazily, so every getter and updateLc first call unmarshall to load the
 * fields from the buffer. The stamp is created on demand by getStamp. It also receives persist
 * events, forwarded events and visits, but only when it already exists. Copying transfers only the
 * stamp, and only for a move. Serialization writes and reads the same fixed field order, with the
 * stamp written or read as a nullable value.
 */
package eu.velvevo.wspodb.struct.lib;

import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.IStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueInitable;
import eu.velvevo.orient.recordstruct.IValueOwner;
import eu.velvevo.orient.recordstruct.IValueVisitor;
import eu.velvevo.orient.recordstruct.impl.IStructWriter;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.struct.ConversionException;
import eu.velvevo.orient.recordstruct.value.ValueUpdatableLazyAbstract;
import eu.velvevo.wspodb.config.WspOdbTypes;
import eu.velvevo.wspodb.struct.IValueLifeCycle;
import eu.velvevo.wspodb.struct.IValueStamp;
import eu.velvevo.wspodb.struct.lib.synch.ValueStamp;
import eu.velvevo.wspodb.wsp.IVersionController;

public class ValueLifeCycle extends ValueUpdatableLazyAbstract<ValueLifeCycle> implements IValueLifeCycle, IValueInitable {

  /**
   * Struct OrientDB incluse avec le bitMask : les 2 bit de poids fort :
   *
   * <li><b>14</b> : 1 si lazy non unmarshall</li>
   * <li><b>15</b> : 1 si value modifiée (pour toutes values lazy)</li>
   *
   *
   * <br> Les bytes Ordinal + Version devraient se loger sur 1 seul byte
   */
  protected final static byte VERS_SER_LIFECYCLE = (byte) 0x80;

  /**
   * Etat du item
   */
  protected String fLcState = "";

  /**
   * Qui a positionné cet état
   */
  protected String fLcBy = "";

  /**
   * Dernier chgt d'état
   */
  protected long fLcDt;

  /**
   * Stamp
   */
  protected IValueStamp fStamp;

  /**
   * Constructeur sans argument.
   */
  public ValueLifeCycle() {
    super();
  }

  public ValueLifeCycle(IValueOwner pOwner) {
    super(pOwner);
  }

  @Override
  public IStruct<ValueLifeCycle> getStruct() {
    return WspOdbTypes.LIFECYCLE;
  }

  /* ******************************************************************************************************
   * Methods
   * ******************************************************************************************************/

  @Override
  public String getLcState() {
    unmarshall();
    return fLcState;
  }

  @Override
  public String getLcBy() {
    unmarshall();
    return fLcBy;
  }

  @Override
  public long getLcDate() {
    unmarshall();
    return fLcDt;
  }

  public IValueStamp getStamp() {
    // Unmarshalling first lets a stamp stored in the buffer be returned instead of a new empty
    // one.
    unmarshall();
    if (fStamp == null) {
      fStamp = new ValueStamp(this);
    }
    return fStamp;
  }

  @Override
  public void updateLc(String pNewState, long pDate, String pBy, Object... pOptions) {
    // pOptions is ignored; state, author and date are always replaced together, and setDirty
    // enables the touch-stamp update in onEvent.
    unmarshall();
    fLcState = pNewState;
    fLcBy = pBy;
    fLcDt = pDate;
    setDirty();
  }

  /* ******************************************************************************************************
   * IValue
   * ******************************************************************************************************/

  @Override
  public void onPersist(PersistStep pStep, IRecordStruct<?> pRecord, boolean pRemovedValue) {
    // The stamp is notified before the base class, and only if it exists; no stamp is created
    // here.
    if (fStamp != null) {
      fStamp.onPersist(pStep, pRecord, pRemovedValue);
    }
    super.onPersist(pStep, pRecord, pRemovedValue);
  }

  @Override
  public void onEvent(String pEvent, boolean pForceUnmarshall, boolean pDispatchInSubRecord, Object pParams) {
    if (pForceUnmarshall) {
      unmarshall();
    }
    if (pEvent == "updateTouchStamp") {
      // On positionne juste le touch stamp, uniquement si la value est modifiée
      if (isDirty()) {
        Long vNewTS = (Long) pParams;
        getStamp().setTouchStamp(vNewTS);
      }
    } else if (fStamp != null) {
      // Autres events -> mais uniquement si stamp existe dans ce buffer
      fStamp.onEvent(pEvent, pForceUnmarshall, pDispatchInSubRecord, pParams);
    }
  }

  @Override
  public IValueVisitor.Result accept(IValueVisitor pVisitor) {
    // The lifecycle is visited first; the stamp is visited only when the result is gotoNext, and
    // its stopVisiting ends the whole visit.
    unmarshall();
    IValueVisitor.Result vResult = pVisitor.visitValue(this);
    if (vResult == IValueVisitor.Result.gotoNext && fStamp != null) {
      if (fStamp.accept(pVisitor) == IValueVisitor.Result.stopVisiting) {
        return IValueVisitor.Result.stopVisiting;
      }
    }
    return vResult.returnResult();
  }

  @Override
  public <RET extends IValue<ValueLifeCycle>> RET copyFrom(IValue<?> pFromValue, CopyObjective pObjective) {
    // Copie d'un autre buffer
    // Copie étendue du stamp si objectif MOVE
    // Autres cas : pas de copie des stamps
    ValueLifeCycle vFrom = (ValueLifeCycle) pFromValue;
    if (pObjective == CopyObjective.forMove && vFrom.fStamp != null) {
      if (fStamp == null) {
        fStamp = vFrom.fStamp.copy(this, pObjective);
      } else {
        fStamp.copyFrom(vFrom.fStamp, pObjective);
      }
    }
    return (RET) this;
  }

  public ValueLifeCycle copyForVersion(IValueOwner pNewOwner, IVersionController.INetVersionEngine pNetVersBuilder, Object... pOptions) {
    // pNetVersBuilder and pOptions are not used; the copy always uses the forDuplicate objective.
    return (ValueLifeCycle) copy(pNewOwner, CopyObjective.forDuplicate);
  }

  /* ******************************************************************************************************
   * Conversion
   * ******************************************************************************************************/

  @Override
  protected void writeToStream(IStructWriter pWriter) {
    // The order of version byte, state, author, date and stamp must match readFromStream exactly;
    // the getters unmarshall first, so lazy fields are loaded before writing.
    pWriter.startValue(getStruct(), IStruct.DYNAMICLENGTH_MAX_FOR_2_BYTES);
    pWriter.addAsByte(VERS_SER_LIFECYCLE);
    pWriter.addAsString(getLcState());
    pWriter.addAsString(getLcBy());
    pWriter.addAsLong(getLcDate());
    pWriter.addAsValueOrNull(fStamp);
    pWriter.endValue(getStruct());
  }

  @Override
  public void initFromStream(IStruct<?> pStruct, StructReader pReader, int pLen, boolean pInitFromDb) {
    // pStruct is dropped and the call goes to the base three-argument initializer.
    super.initFromStream(pReader, pLen, pInitFromDb);
  }

  @Override
  public void initFromPojo(IStruct<?> pStruct, Object pPojo) {
    // Only a null pojo is accepted; any other object raises ConversionException, so this value
    // cannot be built from a plain object.
    if (pPojo != null) {
      throw new ConversionException(pStruct, pPojo);
    }
  }

  @Override
  protected void readFromStream(StructReader pReader, int pLen, boolean pInitFromDb) {
    //On ne lit pas le bitMask
    pReader.skipByte();
    // With this value pushed as owner, the stamp read below is attached to it.
    pReader.pushOwner(this);
    fLcState = pReader.getAsString();
    fLcBy = pReader.getAsString();
    fLcDt = pReader.getAsLong();
    fStamp = pReader.getAsValueOrNull();
    pReader.popOwner();
    // A value read from the database starts clean; one read from any other stream is marked dirty
    // so it gets written again.
    fDirty = !pInitFromDb;
  }

}
