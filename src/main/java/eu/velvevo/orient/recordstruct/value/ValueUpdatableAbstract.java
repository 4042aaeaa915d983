/*
 * Base for values that act as their own pojo while keeping a link to an owner and a dirty flag.
 * setDirty marks this value and always forwards to the owner, so a change bubbles up to the
 * enclosing record. Driver, database and record lookups delegate to the owner and return null
 * while detached. After a save, onPersist clears the flag through unsetDirty, which subclasses
 * extend.
 */
package eu.velvevo.orient.recordstruct.value;

import eu.velvevo.orient.IDatabase;
import eu.velvevo.orient.IDbDriver;
import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueOwner;

/**
 * Implementation abstraite d'une IValue (Ne peut être greffée à une IRecordStruct).
 * <BR>- Stocke seulement une référence sur son propriétaire.
 * <BR>- Gère une propriété isDirty.
 * <BR>- Considère que le value sera pojo.
 */
public abstract class ValueUpdatableAbstract<T> extends ValueAbstract<T> implements IValueOwner {

  protected IValueOwner fOwner;
  /**
   * Starts true unless a constructor is given pIsDirty, so a new value counts as changed until its
   * first save.
   */
  protected boolean fDirty;

  protected ValueUpdatableAbstract() {
    fDirty = true;
  }

  protected ValueUpdatableAbstract(IValueOwner pOwner) {
    fOwner = pOwner;
    fDirty = true;
  }

  protected ValueUpdatableAbstract(IValueOwner pOwner, boolean pIsDirty) {
    fOwner = pOwner;
    fDirty = pIsDirty;
  }

  @Override
  public T getPojo() {
    return (T)this;
  }

  @Override
  public <RET> RET setDirty() {
    if(!fDirty) {
      fDirty = true;
    }
    // Forwarded even when already dirty, so an owner whose flag was reset still gets marked.
    if(fOwner != null) {
      fOwner.setDirty();
    }
    return (RET)this;
  }

  public boolean isDirty() {
    return fDirty;
  }

  public IValueOwner getOwner() {
    return fOwner;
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
    // Replaces the owner without touching the dirty flag or notifying either owner.
    fOwner = pOwner;
    return (RET)this;
  }

  @Override
  public void onPersist(IValue.PersistStep pStep, IRecordStruct<?> pRecord, boolean pRemovedValue) {
    // Only the after-save step clears dirty; other steps leave it unchanged.
    if(pStep.isAfterSave()) {
      unsetDirty();
    }
  }

  protected void unsetDirty() {
    if(fDirty) {
      fDirty = false;
    }
  }
}
