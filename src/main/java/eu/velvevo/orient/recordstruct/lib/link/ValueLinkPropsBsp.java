/*
 * Adds to the properties link a second optional value, the "both side" properties, tracked with
 * the same current/snapshot pair and the same dirty cycle as the link properties. Every override
 * calls the parent first and then handles this value. As a result, the stream holds it after the
 * link properties, and visiting, events and persistence reach the link properties before it.
 * getAdapted answers with this object for ILinkBothSidePropertiesAdapter, and isBspDirty detects a
 * change by comparing the two references. The inner OriginalLink gives a link view whose target
 * comes from the original linked id and record.
 */
package eu.velvevo.orient.recordstruct.lib.link;

import com.orientechnologies.orient.core.id.ORID;

import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.IStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueVisitor;
import eu.velvevo.orient.recordstruct.impl.IStructWriter;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.link.ILink;
import eu.velvevo.orient.recordstruct.link.ILinkBothSidePropertiesAdapter;
import eu.velvevo.orient.recordstruct.link.IValueLink;
import eu.velvevo.orient.recordstruct.link.IValueRevLinks;

/**
 * Lien portant des propriétés du lien ainsi que des propriétés "BothSide".
 * 
 * Implémente ILinkBothSidePropertiesAdapter pour exposer ces propriétés "BothSide".
 * 
 * @param <P> Le type de valeur des propriétés du lien.
 * @param <BSP> Le type de valeur des propriétés "BothSide" du lien.
 */
public class ValueLinkPropsBsp<P extends IValue<?>, BSP extends IValue<?>> extends ValueLinkProps<P> implements ILinkBothSidePropertiesAdapter<BSP> {

  /**
   * Snapshot of the both-side properties from the stream or the last unsetDirty.
   */
  protected BSP fOriginalBothSideProps;
  protected BSP fBothSideProps;

  @Override
  public <I> I getAdapted(Class<I> pInterface) {
    // Compares the Class object by identity; any other interface goes to the parent.
    if (pInterface == ILinkBothSidePropertiesAdapter.class) {
      return (I)this;
    } else {
      return super.getAdapted(pInterface);
    }
  }
  
  /** Vue du lien tel qu'il pointait à l'origine (cible d'origine). */
  protected class OriginalLink implements ILink {

    @Override
    public <T> T getAdapted(Class<T> pInterface) {
      // Supports no adaptation: returns null for any interface.
      return null;
    }

    @Override
    public ORID getLinkerId() {
      return ValueLinkPropsBsp.this.getLinkerId();
    }

    @Override
    public <RET extends IRecordStruct<? extends IValue<?>>> RET getLinker() {
      return (RET)ValueLinkPropsBsp.this.getLinker();
    }

    @Override
    public ORID getLinkedId() {
      // The linked side reads the outer object's original id and record fields, while the linker
      // side delegates to the outer link's current values.
      return ValueLinkPropsBsp.this.fOriginalLinkedRid;
    }

    @Override
    public <RET extends IRecordStruct<? extends IValue<?>>> RET getLinked() {
      return (RET)ValueLinkPropsBsp.this.fOriginalLinkedRecord;
    }

    @Override
    public IValueLink getLinkValueInLinker() {
      return ValueLinkPropsBsp.this;
    }

    @Override
    public IValueRevLinks<?> getRevLinksValueInLinked() {
      // getLinked() here is the inner one, so the reverse links come from the original linked
      // record, chosen by the rev-links struct of this link's struct.
      return getLinked().getRevLinks(ValueLinkPropsBsp.this.getStruct().getRevLinksStruct());
    }

    @Override
    public String getLinkKey() {
      return ValueLinkPropsBsp.this.getLinkKey();
    }

  }
  
  @Override
  public BSP getBothSideProperties() {
    return fBothSideProps;
  }

  @Override
  public void setBothSideProperties(BSP pBothSideProps) {
    // The given instance is stored and the snapshot is kept, so isBspDirty becomes true unless the
    // snapshot instance itself is passed.
    fBothSideProps = pBothSideProps;
    setDirty();
  }

  @Override
  protected void onPersistProps(IValue.PersistStep pStep, IRecordStruct<?> pRecord, boolean pRemovedValue) {
    super.onPersistProps(pStep, pRecord, pRemovedValue);
    // Same replacement rule as for the link properties, applied to the snapshot and the current
    // both-side value.
    if (pStep.isBeforeSave()) {
      if(pRemovedValue) {
        if(fOriginalBothSideProps != null) {
          fOriginalBothSideProps.onPersist(pStep, pRecord, pRemovedValue);
        }
      } else {
        if(fOriginalBothSideProps != null && fOriginalBothSideProps != fBothSideProps) {
          fOriginalBothSideProps.onPersist(pStep, pRecord, true);
        }
        if (fBothSideProps != null) {
          fBothSideProps.onPersist(pStep, pRecord, pRemovedValue);
        }
      }
    }
  }
  
  @Override
  protected boolean isBspDirty() {
    // Reference comparison: an equal but distinct value counts as changed, and restoring the
    // snapshot instance counts as unchanged.
    return fBothSideProps != fOriginalBothSideProps;
  }

  @Override
  protected IValueVisitor.Result acceptOnProps(IValueVisitor pVisitor) {
    if (super.acceptOnProps(pVisitor) == IValueVisitor.Result.stopVisiting)
      return IValueVisitor.Result.stopVisiting;
    else
      return fBothSideProps == null ? IValueVisitor.Result.gotoNext : fBothSideProps.accept(pVisitor);
  }

  @Override
  public void onEvent(String pEvent, boolean pForceUnmarshall, boolean pDispatchInSubRecord, Object pParams) {
    super.onEvent(pEvent, pForceUnmarshall, pDispatchInSubRecord, pParams);
    if (fBothSideProps != null) {
      fBothSideProps.onEvent(pEvent, pForceUnmarshall, pDispatchInSubRecord, pParams);
    }
  }

  @Override
  public <RET extends IValue<ILink>> RET copyFrom(IValue<?> pFromValue, IValue.CopyObjective pObjective) {
    super.copyFrom(pFromValue, pObjective);
    // The source must implement the adapter interface, or the cast throws ClassCastException.
    ILinkBothSidePropertiesAdapter<BSP> vFrom = (ILinkBothSidePropertiesAdapter<BSP>)pFromValue;
    
    BSP vBsp = vFrom.getBothSideProperties();
    // The copy is requested with this link as its first argument, and setBothSideProperties then
    // marks this value dirty.
    setBothSideProperties(vBsp == null ? null : (BSP)vBsp.copy(this, pObjective));
    return (RET)this;
  }
  
  @Override
  public void initFromStream(IStruct<?> pStruct, StructReader pReader, int pLen, boolean pInitFromDb) {
    super.initFromStream(pStruct, pReader, pLen, pInitFromDb);
    // Read after the parent's link properties, matching the order in writeLink.
    fBothSideProps = pReader.getAsValueOrNull();
    fOriginalBothSideProps = fBothSideProps;
  }
  
  @Override
  protected ILink getOriginalLink() {
    return this;
  }
  
  @Override
  protected void writeLink(IStructWriter pWriter) {
    super.writeLink(pWriter);
    // Labels the value "bsp" before writing it, as the parent does with "linkerProps".
    pWriter.info("bsp");
    pWriter.addAsValueOrNull(fBothSideProps);
  }
  
  @Override
  protected void unsetDirty() {
    // Only a dirty value takes the current both-side value as its new snapshot.
    if (fDirty) {
      super.unsetDirty();
      fOriginalBothSideProps = fBothSideProps;
    }
  }

}
