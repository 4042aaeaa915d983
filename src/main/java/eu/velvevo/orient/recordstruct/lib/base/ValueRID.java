/*
 * ORecordId that is also an IValue, so a record id can sit directly in value trees as its own
 * pojo. It keeps no owner and no children: attach returns the same instance, persist steps and
 * events do nothing, and the visitor sees it as a leaf. writeValue stores the cluster id as a
 * short and then the position as a long, which is the order StructRID.readValue reads back. Copies
 * are new independent ValueRID objects.
 */
package eu.velvevo.orient.recordstruct.lib.base;

import com.orientechnologies.orient.core.id.ORID;
import com.orientechnologies.orient.core.id.ORecordId;

import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueOwner;
import eu.velvevo.orient.recordstruct.IValueVisitor;
import eu.velvevo.orient.recordstruct.impl.IStructWriter;
import eu.velvevo.orient.recordstruct.types.TypesBase;

/**
 * A record id as a value (struct {@link TypesBase#RID}): the pojo is the value itself. Stored as a
 * 2-byte cluster id and an 8-byte cluster position.
 */
public class ValueRID extends ORecordId implements IValue<ORID> {

  /** An invalid id. */
  public ValueRID() {
  }

  /**
   * Takes the cluster id and position of pRid through the ORecordId constructor.
   */
  public ValueRID(ORID pRid) {
    super(pRid);
  }

  @Override
  public StructRID getStruct() {
    return TypesBase.RID;
  }

  @Override
  public ORID getPojo() {
    // The pojo is this object, so a change through copyFrom also changes any pojo already handed
    // out.
    return this;
  }

  @SuppressWarnings("unchecked")
  @Override
  public <RET extends IValue<ORID>> RET copy(IValueOwner pParent, CopyObjective pObjective) {
    // pParent is not used; the copy shares no state with this id.
    return (RET) new ValueRID(this);
  }

  @SuppressWarnings("unchecked")
  @Override
  public <RET extends IValue<ORID>> RET copyFrom(IValue<?> pTemplate, CopyObjective pObjective) {
    // The template's pojo must be an ORID; ORecordId.copyFrom then overwrites both fields.
    copyFrom((ORID) pTemplate.getPojo());
    return (RET) this;
  }

  /**
   * A record id holds no children or external data, so persist steps need no action.
   */
  @Override
  public void onPersist(PersistStep pStep, IRecordStruct<?> pRoot, boolean pBack) {
  }

  @SuppressWarnings("unchecked")
  @Override
  public <RET extends IValue<ORID>> RET attach(IValueOwner pOwner) {
    // No owner is stored, so one ValueRID can sit under several owners at once.
    return (RET) this;
  }

  @Override
  public IValueVisitor.Result accept(IValueVisitor pVisitor) {
    return pVisitor.visitValue(this).returnResult();
  }

  @Override
  public void onEvent(String pEventName, boolean pFromChild, boolean pFromParent, Object pOptions) {
  }

  @Override
  public void writeValue(IStructWriter pWriter) {
    pWriter.startValue(getStruct(), 0);
    // The cluster id is narrowed to 2 bytes to fit the fixed ORecordId.PERSISTENT_SIZE layout.
    pWriter.addAsShort((short) clusterId);
    pWriter.addAsLong(clusterPosition);
    pWriter.endValue(getStruct());
  }

  @Override
  public <I> I getAdapted(Class<I> pInterface) {
    // No adapter is offered for any interface.
    return null;
  }
}
