/*
 * Persistent task record that stores a title, a stage, deadline and execution dates, a completer,
 * two lists of act links, an identifier and a stamp. It reads from and writes to a binary stream,
 * and every accessor calls unmarshall() first, so fields are filled in lazily. Changing the stage
 * or a date marks the task dirty and also marks each owned link dirty. When the dirty state is
 * cleared, the stage and dates are copied into the "original" fields, which keep the values last
 * read from or saved to the store. Persist events, other events and visitors are passed on to the
 * two lists and the stamp.
 */
package eu.velvevo.wspodb.struct.lib.act;

import com.velvevo.src.act.IAct;

import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.IStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueInitable;
import eu.velvevo.orient.recordstruct.IValueOwner;
import eu.velvevo.orient.recordstruct.IValueVisitor;
import eu.velvevo.orient.recordstruct.impl.IStructWriter;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.lib.base.ValueList;
import eu.velvevo.orient.recordstruct.struct.ConversionException;
import eu.velvevo.orient.recordstruct.value.ValueUpdatableLazyAbstract;
import eu.velvevo.wspodb.config.WspOdbTypes;
import eu.velvevo.wspodb.struct.IValueAct;
import eu.velvevo.wspodb.struct.IValueStamp;
import eu.velvevo.wspodb.struct.lib.synch.ValueStamp;

public class ValueTask extends ValueUpdatableLazyAbstract<ValueTask> implements IValueAct, IValueInitable {

  public final static byte STAGE_PENDING = 1;
  public final static byte STAGE_COMPLETED = 2;
  public final static byte STAGE_FORTHCOMING = 3;

  /**
   * Maps a stage to the byte written by writeToStream, for example completed gives 2. byte2stage
   * is its exact inverse, and any other enum constant throws ScException.
   */
  public static byte stage2byte(IAct.ActStage pStage) {
    switch (pStage) {
      case pending:
        return STAGE_PENDING;

      case completed:
        return STAGE_COMPLETED;

      case forthcoming:
        return STAGE_FORTHCOMING;

      default:
        throw new ScException("stage unknown:" + pStage);
    }
  }

  /**
   * Decodes the stage byte that readFromStream reads. Any value other than 1, 2 or 3 throws
   * ScException, so a corrupt stage byte fails the whole read.
   */
  public static IAct.ActStage byte2stage(byte pByte) {
    switch (pByte) {
      case STAGE_PENDING:
        return IAct.ActStage.pending;

      case STAGE_COMPLETED:
        return IAct.ActStage.completed;

      case STAGE_FORTHCOMING:
        return IAct.ActStage.forthcoming;

      default:
        throw new ScException("byte stage unknown:" + pByte);
    }
  }

  /**
   * Written as the first byte of every serialized task. readFromStream skips it without checking
   * its value.
   */
  protected static final byte VERS_SER_TASK = -128;

  protected String fTitle = "";

  /**
   * Together with fOriginalDeadlineDt and fOriginalExecutionDt, holds the value last read from the
   * stream or last made clean. getActSortingDtOriginal compares against these.
   */
  protected IAct.ActStage fOriginalStage;
  protected IAct.ActStage fStage = IAct.ActStage.pending;
  protected long fDeadlineDt;
  protected long fOriginalDeadlineDt;
  protected long fExecutionDt;
  protected long fOriginalExecutionDt;
  protected String fCompletedBy = "";

  protected ValueList<ValueLinkAct<?, ?>> fInvolvedUsers;
  protected ValueList<ValueLinkAct<?, ?>> fTouchedContents;
  protected String fWspScId = "";
  protected IValueStamp fStamp;

  public ValueTask() {
  }

  public ValueTask(IValueOwner pOwner) {
    super(pOwner);
  }

  @Override
  public IStruct<ValueTask> getStruct() {
    return WspOdbTypes.TASK;
  }

  // *********************
  // * ActSortingDt Methods
  // *********************
  // Toujours réaliser un unmarshall avant d'accéder à l'attribut
  @Override
  public String getActTitle() {
    unmarshall();
    return fTitle;
  }

  @Override
  public void setActTitle(String pTitle) {
    unmarshall();
    fTitle = pTitle;
    setDirty();
  }

  @Override
  public IAct.ActStage getActStage() {
    unmarshall();
    return fStage;
  }

  // stage valeur remontée depuis la base
  @Override
  public IAct.ActStage getActStageOriginal() {
    unmarshall();
    return fOriginalStage;
  }

  // set du stage valeur mise à jour sur la base lors du persist()
  @Override
  public void setActStage(IAct.ActStage pStage) {
    // Unlike the title setter, this also dirties the links, because the stage decides which date
    // getActSortingDt returns.
    unmarshall();
    fStage = pStage;
    setDirty();
    markLinksDirty();
  }

  /**
   * Quand on change ActStage et dates, les links de la task sont marqués dirty.
   */
  protected void markLinksDirty() {
    // Both lists may still be null if the stream stored them as null and nothing called
    // getOrCreateUsers or getOrCreateContents.
    if (fInvolvedUsers != null) {
      for (ValueLinkAct<?, ?> vLink : fInvolvedUsers) {
        vLink.setDirty();
      }
    }
    if (fTouchedContents != null) {
      for (ValueLinkAct<?, ?> vLink : fTouchedContents) {
        vLink.setDirty();
      }
    }
  }

  @Override
  public long getActSortingDt() {
    unmarshall();
    // A pending task sorts by its deadline and any other stage sorts by its execution date. For
    // example, a completed task with deadline 100 and execution date 200 sorts at 200.
    return fStage == IAct.ActStage.pending ? fDeadlineDt : fExecutionDt;
  }

  @Override
  public long getActSortingDtOriginal() {
    unmarshall();
    // Same rule applied to the original values, which gives the sort key the stored record had
    // before the current changes.
    return fOriginalStage == IAct.ActStage.pending ? fOriginalDeadlineDt : fOriginalExecutionDt;
  }

  // *********************
  // * ValueTask Methods
  // *********************
  /**
   * date d'échéance de la tache
   */
  @Override
  public long getDeadline() {
    unmarshall();
    return fDeadlineDt;
  }

  /**
   * mise à jour de la date
   */
  @Override
  public void setDeadline(long pDt) {
    unmarshall();
    fDeadlineDt = pDt;
    setDirty();
    markLinksDirty();
  }

  /**
   * date d'exécution de la tache
   */
  @Override
  public long getExecutionDt() {
    unmarshall();
    return fExecutionDt;
  }

  /**
   * mise à jour de la date
   */
  @Override
  public void setExecutionDt(long pDt) {
    unmarshall();
    fExecutionDt = pDt;
    setDirty();
    markLinksDirty();
  }

  @Override
  public String getCompletedBy() {
    unmarshall();
    return fCompletedBy;
  }

  @Override
  public void setCompletedBy(String pBy) {
    unmarshall();
    fCompletedBy = pBy;
    setDirty();
  }

  /**
   * Creates an empty list owned by this task on first use but does not mark the task dirty. An
   * empty list is written as null, so it stays absent when read back.
   */
  public ValueList<ValueLinkAct<?, ?>> getOrCreateUsers() {
    unmarshall();
    if (fInvolvedUsers == null) {
      fInvolvedUsers = new ValueList<>(this);
    }
    return fInvolvedUsers;
  }

  public ValueList<ValueLinkAct<?, ?>> getOrCreateContents() {
    unmarshall();
    if (fTouchedContents == null) {
      fTouchedContents = new ValueList<>(this);
    }
    return fTouchedContents;
  }

  public String getWspScId() {
    unmarshall();
    return fWspScId;
  }

  public void setWspScId(String pWspScId) {
    unmarshall();
    fWspScId = pWspScId;
    setDirty();
  }

  /**
   * Creates a ValueStamp owned by this task on first call. writeToStream writes the stamp as null
   * until it exists.
   */
  public IValueStamp getStamp() {
    unmarshall();
    if (fStamp == null) {
      fStamp = new ValueStamp(this);
    }
    return fStamp;
  }

  // *********************
  // * Others
  // *********************
  @Override
  public void onPersist(IValue.PersistStep pStep, IRecordStruct<?> pRecord, boolean pRemovedValue) {
    // The children are notified before the superclass handles the persist step for this task.
    if (fInvolvedUsers != null) {
      fInvolvedUsers.onPersist(pStep, pRecord, pRemovedValue);
    }
    if (fTouchedContents != null) {
      fTouchedContents.onPersist(pStep, pRecord, pRemovedValue);
    }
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
    // For the touch-stamp event, the new stamp value must be a Long in pParams. It is set only
    // when this task is dirty, which may create the stamp, and the event is not forwarded to the
    // children.
    if (pEvent == "updateTouchStamp") {
      if (isDirty()) {
        Long vNewTS = (Long) pParams;
        getStamp().setTouchStamp(vNewTS);
      }
    } else {
      if (fStamp != null) {
        fStamp.onEvent(pEvent, pForceUnmarshall, pDispatchInSubRecord, pParams);
      }
      if (fInvolvedUsers != null) {
        fInvolvedUsers.onEvent(pEvent, pForceUnmarshall, pDispatchInSubRecord, pParams);
      }
      if (fTouchedContents != null) {
        fTouchedContents.onEvent(pEvent, pForceUnmarshall, pDispatchInSubRecord, pParams);
      }
    }
  }

  @Override
  public IValueVisitor.Result accept(IValueVisitor pVisitor) {
    unmarshall();

    // The visitor sees the task first and then the users, contents and stamp. The children are
    // visited only when the result is gotoNext, and stopVisiting from any child ends the walk at
    // once.
    IValueVisitor.Result vResult = pVisitor.visitValue(this);
    if (vResult == IValueVisitor.Result.gotoNext) {
      if (fInvolvedUsers != null && fInvolvedUsers.accept(pVisitor) == IValueVisitor.Result.stopVisiting) {
        return IValueVisitor.Result.stopVisiting;
      }
      if (fTouchedContents != null && fTouchedContents.accept(pVisitor) == IValueVisitor.Result.stopVisiting) {
        return IValueVisitor.Result.stopVisiting;
      }
      if (fStamp != null && fStamp.accept(pVisitor) == IValueVisitor.Result.stopVisiting) {
        return IValueVisitor.Result.stopVisiting;
      }
    }
    return vResult.returnResult();
  }

  @Override
  public <RET extends IValue<ValueTask>> RET copyFrom(IValue<?> pFromValue, IValue.CopyObjective pObjective) {
    ValueTask vFrom = (ValueTask) pFromValue;
    unmarshall();
    vFrom.unmarshall();

    fTitle = vFrom.fTitle;
    fStage = vFrom.fStage;
    fDeadlineDt = vFrom.fDeadlineDt;
    fExecutionDt = vFrom.fExecutionDt;
    fCompletedBy = vFrom.fCompletedBy;
    // The lists are copied with this task as the new owner, so the source and the copy never share
    // list instances.
    fInvolvedUsers = vFrom.fInvolvedUsers != null ? vFrom.fInvolvedUsers.copy(this, pObjective) : null;
    fTouchedContents = vFrom.fTouchedContents != null ? vFrom.fTouchedContents.copy(this, pObjective) : null;
    fWspScId = vFrom.fWspScId;
    // The stamp is carried over only for a move. For any other copy objective, this task keeps its
    // own stamp or has none.
    if (pObjective == IValue.CopyObjective.forMove && vFrom.fStamp != null) {
      if (fStamp == null) {
        fStamp = vFrom.fStamp.copy(this, pObjective);
      } else {
        fStamp.copyFrom(vFrom.fStamp, pObjective);
      }
    }
    setDirty();
    return (RET) this;
  }

  @Override
  protected void writeToStream(IStructWriter pWriter) {
    // The field order here must match readFromStream exactly, because fields are read by position.
    // The info() labels are not read back.
    pWriter.startValue(getStruct(), IStruct.DYNAMICLENGTH_MAX_FOR_2_BYTES);
    {
      pWriter.addAsByte(VERS_SER_TASK);
      pWriter.info("actTitle");
      pWriter.addAsString(getActTitle());
      pWriter.info("actStage");
      pWriter.addAsByte(stage2byte(fStage));
      pWriter.info("deadLine");
      pWriter.addAsLong(fDeadlineDt);
      pWriter.info("executionDt");
      pWriter.addAsLong(fExecutionDt);
      pWriter.info("completedBy");
      pWriter.addAsString(fCompletedBy);
      pWriter.info("involvedUsers");
      // An empty list is written as null, so it reads back as null rather than as an empty list.
      pWriter.addAsValueOrNull(fInvolvedUsers != null && fInvolvedUsers.size() > 0 ? fInvolvedUsers : null);
      pWriter.info("touchedContents");
      pWriter.addAsValueOrNull(fTouchedContents != null && fTouchedContents.size() > 0 ? fTouchedContents : null);
      pWriter.info("wspScId");
      pWriter.addAsString(fWspScId);
      // The stamp goes last and has no label. A null stamp reads back as null.
      pWriter.addAsValueOrNull(fStamp);
    }
    pWriter.endValue(getStruct());
  }

  @Override
  public void initFromStream(IStruct<?> pStruct, StructReader pReader, int pLen, boolean pInitFromDb) {
    super.initFromStream(pReader, pLen, pInitFromDb);
  }

  @Override
  public void initFromPojo(IStruct<?> pStruct, Object pPojo) {
    // Only a null pojo is accepted, and then no field is changed. Any other pojo throws
    // ConversionException.
    if (pPojo != null) {
      throw new ConversionException(pStruct, pPojo);
    }
  }

  @Override
  protected void readFromStream(StructReader pReader, int pLen, boolean pInitFromDb) {
    // Skips the version byte. The nested values read between pushOwner and popOwner are the two
    // lists and the stamp.
    pReader.skipByte();
    pReader.pushOwner(this);
    fTitle = pReader.getAsString();
    fStage = byte2stage(pReader.getAsByte());
    // Each original field is set from the value just read, so a freshly loaded task reports no
    // change in stage or sort date.
    fOriginalStage = fStage;
    fDeadlineDt = pReader.getAsLong();
    fOriginalDeadlineDt = fDeadlineDt;
    fExecutionDt = pReader.getAsLong();
    fOriginalExecutionDt = fExecutionDt;
    fCompletedBy = pReader.getAsString();
    fInvolvedUsers = pReader.getAsValueOrNull();
    fTouchedContents = pReader.getAsValueOrNull();
    fWspScId = pReader.getAsString();
    fStamp = pReader.getAsValueOrNull();
    pReader.popOwner();
    // A task loaded from the database starts clean. One built from any other stream starts dirty,
    // so it will be written.
    fDirty = !pInitFromDb;
  }

  @Override
  protected void unsetDirty() {
    // The original fields move forward only when the task was dirty, so clearing an already clean
    // task leaves them as they are.
    if (fDirty) {
      super.unsetDirty();
      fOriginalDeadlineDt = fDeadlineDt;
      fOriginalStage = fStage;
      fOriginalExecutionDt = fExecutionDt;
    }
  }
}
