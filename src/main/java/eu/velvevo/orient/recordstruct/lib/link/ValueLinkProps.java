/*
 * Extends the tiny link value with a properties value carried by the link, alongside a snapshot of
 * the properties last read or last committed. initFromStream reads the properties right after the
 * base link data, and writeLink writes them at the same point, so the two must keep the same
 * order. setLinkProperties marks the value dirty, and unsetDirty then makes the current properties
 * the new snapshot. Before a save, onPersistProps uses the snapshot to tell a replaced properties
 * value that it was removed.
 */
package eu.velvevo.orient.recordstruct.lib.link;

import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.IStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueVisitor;
import eu.velvevo.orient.recordstruct.impl.IStructWriter;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.link.ILink;
import eu.velvevo.orient.recordstruct.link.IValueLink;

/**
 * Lien similaire à ValueLinkTiny mais portant en lui des propriétés du lien.
 * 
 * @param <P> Le type de valeur des propriétés du lien.
 * @see ValueLinkTiny
 * @see ValueLinkPropsBsp
 */
public class ValueLinkProps<P extends IValue<?>> extends ValueLinkTiny {
  
  /**
   * Properties as read from the stream or as of the last unsetDirty; compared by reference with
   * fLinkerProps to detect a replacement.
   */
  protected P fOriginalLinkerProps;
  protected P fLinkerProps;

  @Override
  public P getLinkProperties() {
    return fLinkerProps;
  }
  
  @Override
  public boolean setLinkProperties(IValue<?> pProperties) {
    // The cast is unchecked, so the argument is stored as given, and the method reports success in
    // every case.
    fLinkerProps = (P) pProperties;
    setDirty();
    return true;
  }

  @Override
  protected void onPersistProps(IValue.PersistStep pStep, IRecordStruct<?> pRecord, boolean pRemovedValue) {
    if (pStep.isBeforeSave()) {
      // When the link itself is being removed, only the snapshot is notified.
      if(pRemovedValue) {
        if(fOriginalLinkerProps != null) {
          fOriginalLinkerProps.onPersist(pStep, pRecord, pRemovedValue);
        }
      } else {
        // Example: properties replaced from A to B since the last commit; A gets onPersist with
        // removed=true, then B gets the caller's flag. If the instance is unchanged, it is
        // notified only once.
        if(fOriginalLinkerProps != null && fOriginalLinkerProps != fLinkerProps) {
          fOriginalLinkerProps.onPersist(pStep, pRecord, true);
        }
        if (fLinkerProps != null) {
          fLinkerProps.onPersist(pStep, pRecord, pRemovedValue);
        }
      }
    }
  }
  
  @Override
  protected IValueVisitor.Result acceptOnProps(IValueVisitor pVisitor) {
    if (super.acceptOnProps(pVisitor) == IValueVisitor.Result.stopVisiting) {
      return IValueVisitor.Result.stopVisiting;
    } else {
      return fLinkerProps != null ? fLinkerProps.accept(pVisitor) : IValueVisitor.Result.gotoNext;
    }
  }
  
  @Override
  public void onEvent(String pEvent, boolean pForceUnmarshall, boolean pDispatchInSubRecord, Object pParams) {
    if (fLinkerProps != null) {
      fLinkerProps.onEvent(pEvent, pForceUnmarshall, pDispatchInSubRecord, pParams);
    }
  }

  @Override
  public <RET extends IValue<ILink>> RET copyFrom(IValue<?> pFromValue, IValue.CopyObjective pObjective) {
    super.copyFrom(pFromValue, pObjective);
    IValueLink vFrom = (IValueLink)pFromValue;
    
    IValue<?> vLinkProps = vFrom.getLinkProperties();
    setLinkProperties(vLinkProps == null ? null : vLinkProps.copy(this, pObjective));
    return (RET)this;
  }
  
  @Override
  public void initFromStream(IStruct<?> pStruct, StructReader pReader, int pLen, boolean pInitFromDb) {
    super.initFromStream(pStruct, pReader, pLen, pInitFromDb);
    // Must come after the parent call, so the reader is past the base link fields; the snapshot
    // starts equal, so nothing counts as replaced.
    fLinkerProps = pReader.getAsValueOrNull();
    fOriginalLinkerProps = fLinkerProps;
  }
  
  @Override
  protected void writeLink(IStructWriter pWriter) {
    super.writeLink(pWriter);
    pWriter.info("linkerProps");
    pWriter.addAsValueOrNull(fLinkerProps);
  }
  
  @Override
  protected void unsetDirty() {
    // The guard keeps the snapshot of a clean value untouched.
    if (fDirty) {
      super.unsetDirty();
      fOriginalLinkerProps = fLinkerProps;
    }
  }
}
