package eu.velvevo.orient.recordstruct.value;

import eu.velvevo.orient.IDatabase;
import eu.velvevo.orient.IDbDriver;
import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueOwner;

/**
 * Implementation abstraite d'une IValue (Ne peut être greffée à une IRecordStruct).
 * <BR>- Stocke seulement une référence sur son propriétaire.
 * <BR>- Gère une propriété isDirty. (le dirty doit être utilisé, car le checksum de la structure ne
 * pourra pas être calculé si des ValueWrapper ne sont pas dirty.
 * <BR>- Considère que le value sera pojo.
 */
public abstract class ValueWrappedObjectAbstract<T> extends ValueAbstract<T> implements IValueOwner {

  /**
   * Created on first access through getUnderlying(), so it stays null until then.
   */
  protected T fPojo;
  protected IValueOwner fOwner;
  protected boolean fDirty;

  protected ValueWrappedObjectAbstract() {
    fDirty = true;
  }

  protected ValueWrappedObjectAbstract(IValueOwner pOwner) {
    fOwner = pOwner;
    fDirty = true;
  }

  protected ValueWrappedObjectAbstract(IValueOwner pOwner, boolean pIsDirty) {
    fOwner = pOwner;
    fDirty = pIsDirty;
  }

  @Override
  public T getPojo() {
    // Returns the wrapper, not fPojo, so callers go through the dirty tracking.
    return (T)this;
  }

  @Override
  public <RET> RET setDirty() {
    if(!fDirty) {
      fDirty = true;
    }
    // The owner is notified on every call, even when this value was already dirty.
    if(fOwner != null) {
      fOwner.setDirty();
    }
    return (RET)this;
  }

  public boolean isDirty() {
    return fDirty;
  }

  @Override
  public IDbDriver getDriver() {
    return fOwner != null ? fOwner.getDriver() : null;
  }

  @Override
  public IDatabase getDb() {
    return fOwner != null ? fOwner.getDb() : null;
  }

  @Override
  public IRecordStruct<IValue<?>> getRecord() {
    return fOwner != null ? fOwner.getRecord() : null;
  }

  @Override
  public IRecordStruct<IValue<?>> getMainRecord() {
    return fOwner != null ? fOwner.getMainRecord() : null;
  }

  @Override
  public Object onOwnedValueEvent(String pEvent, IValue pOwnedValue, Object pParams) {
    return null;
  }

  @Override
  public <RET extends IValue<T>> RET attach(IValueOwner pOwner) {
    // Only the reference is replaced. The previous owner is not told and the dirty flag is kept.
    fOwner = pOwner;
    return (RET)this;
  }

  public IValueOwner getOwner() {
    return fOwner;
  }

  @Override
  public void onPersist(IValue.PersistStep pStep, IRecordStruct<?> pRecord, boolean pRemovedValue) {
    // Only the after-save step clears the flag. The other steps leave it set.
    if(pStep.isAfterSave()) {
      unsetDirty();
    }
  }

  protected void unsetDirty() {
    if(fDirty) {
      fDirty = false;
    }
  }

  @Override
  public String toString() {
    // Reads fPojo directly so that printing never creates the underlying object. It prints "null"
    // when the object was never accessed.
    return fPojo == null ? "null" : fPojo.toString();
  }

  protected T getUnderlying() {
    // Lazy creation. createUnderlying() must assign fPojo, otherwise this returns null.
    if(fPojo == null) {
      createUnderlying();
    }
    return fPojo;
  }

  protected abstract void createUnderlying();
}
