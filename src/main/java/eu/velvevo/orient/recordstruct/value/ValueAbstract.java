package eu.velvevo.orient.recordstruct.value;

import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueOwner;
import eu.velvevo.orient.recordstruct.IValueVisitor;

/**
 * Abstraction of the IValue interface
 *
 */
public abstract class ValueAbstract<T> implements IValue<T> {

  /**
   * @param pStep see {@link PersistStep}
   * @param pRecord the top record that fire the persist
   * @param pRemovedValue are we treating a removed value
   */
  @Override
  public void onPersist(PersistStep pStep, IRecordStruct<?> pRecord, boolean pRemovedValue) {}

  /**
   * Can be visited
   */
  @Override
  public IValueVisitor.Result accept(IValueVisitor pVisitor) {
    // A plain value has no children, so the visitor sees only this value.
    return pVisitor.visitValue(this).returnResult();
  }

  @SuppressWarnings("unchecked")
  @Override
  public <RET extends IValue<T>> RET copy(IValueOwner pNewOwner, CopyObjective pObjective) {
    // Builds a fresh value of the same struct under the new owner with no reader, then fills it
    // from this value.
    return (RET) getStruct().toValue(null, pNewOwner).copyFrom(this, pObjective); // Cast safe as output of the struct
  }


  @Override
  public <I> I getAdapted(Class<I> pInterface) {
    // By default no adapter exists, so callers must handle null.
    return null;
  }

  @Override
  public void onEvent(String pEvent, boolean pForceUnmarshall, boolean pDispatchInSubRecord, Object pParams) {}

}
