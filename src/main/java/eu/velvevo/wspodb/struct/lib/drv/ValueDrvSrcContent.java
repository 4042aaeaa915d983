/*
 * Extends the source content with a link to a master content, named by the axis, whose both-side
 * property holds a one-byte derived status. It also keeps done data: who, when, and copies of its
 * own and the default content. The constructor names the node after the master and sets status 51,
 * and setContentStatus maps the content status onto the derived status. The master link and done
 * fields are written before the inherited fields and read back in the same order.
 */
package eu.velvevo.wspodb.struct.lib.drv;

import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.IStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.impl.IStructWriter;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.lib.base.ValueBlob;
import eu.velvevo.orient.recordstruct.lib.link.named.ValueLinkNamedPropsBsp;
import eu.velvevo.orient.recordstruct.lib.primitive.ValueByte;
import eu.velvevo.wspodb.config.WspOdbTypes;
import eu.velvevo.wspodb.struct.IValueSrcContent;
import eu.velvevo.wspodb.struct.lib.ValueSrcContent;

/**
 * Derived content of a master along an axis; the link to the master carries the drv status (51 not overridden, 52 file,
 * 53 folder, 54 erased). The "done" data keeps the contents (own and default) when the override was last marked done.
 */
public class ValueDrvSrcContent extends ValueSrcContent {

  /**
   * Set by the three-argument constructor or by readFields; the no-argument constructor leaves it
   * null until a read.
   */
  protected ValueLinkNamedPropsBsp<?, ValueByte> fMasterLink;
  protected String fDoneBy = "";
  protected long fDoneDt;
  protected ValueBlob fDoneContent;
  protected ValueBlob fDoneDefaultContent;

  public ValueDrvSrcContent() {
  }

  public ValueDrvSrcContent(IRecordStruct<?> pMaster, String pAxis, IRecordStruct<?> pNewRec) {
    // The derived content takes the master's name as it is at construction time.
    super(((IValueSrcContent<?>) pMaster.getValue()).getContentName(), pNewRec);
    fMasterLink = WspOdbTypes.LINK_DRV_HASMASTER.toValue(pMaster, this);
    fMasterLink.setLinkTypeName(pAxis);
    // A new derived content starts as not overridden.
    setDrvContentStatus((byte) 51);
  }

  @Override
  public IStruct<ValueDrvSrcContent> getStruct() {
    return WspOdbTypes.DRV_SRC;
  }

  public IValueSrcContent<?> getMaster() {
    return (IValueSrcContent<?>) fMasterLink.getLinked().getValue();
  }

  public byte getDrvContentStatus() {
    ValueByte vStatus = fMasterLink.getBothSideProperties();
    // A link without properties reads as 51.
    return vStatus != null ? vStatus.getPojo() : 51;
  }

  public void setDrvContentStatus(byte pStatus) {
    // A new ValueByte replaces the property each time.
    fMasterLink.setBothSideProperties(new ValueByte(pStatus));
  }

  /** Also sets the drv status: 52 for a file, 53 for a folder, 54 for an absent content. */
  @Override
  public void setContentStatus(int pStatus) {
    super.setContentStatus(pStatus);
    // Example: status 1 gives 52, 2 gives 53 and -1 gives 54; any other value, such as 0, leaves
    // the derived status as it was.
    if (pStatus == 1 || pStatus == 2 || pStatus == -1)
      setDrvContentStatus((byte) (pStatus == 1 ? 52 : pStatus == 2 ? 53 : 54));
  }

  public ValueBlob getDrvDoneContent() {
    return fDoneContent;
  }

  public ValueBlob getDrvDoneDefaultContent() {
    return fDoneDefaultContent;
  }

  public void setDrvDoneBy(String pBy) {
    fDoneBy = pBy;
    setDirty();
  }

  public void setDrvDoneDate(long pDate) {
    fDoneDt = pDate;
    setDirty();
  }

  public void setDrvDoneContent(ValueBlob pContent, ValueBlob pDefaultContent) {
    // Writes into this value's own blobs, creating them when missing, so the done data hold copies
    // and not the given blobs.
    fDoneContent = copyBlob(fDoneContent, pContent);
    fDoneDefaultContent = copyBlob(fDoneDefaultContent, pDefaultContent);
    setDirty();
  }

  protected ValueBlob copyBlob(ValueBlob pTarget, ValueBlob pFrom) {
    if (pTarget == null)
      pTarget = new ValueBlob(this);
    // A null or non-existing source truncates the target, so after this call the done field is
    // never null but may be empty.
    if (pFrom != null && pFrom.isExist())
      pTarget.writeFrom(pFrom, false);
    else
      pTarget.truncate();
    return pTarget;
  }

  @Override
  public void onPersist(PersistStep pStep, IRecordStruct<?> pRecord, boolean pRemovedValue) {
    // The master link gets the step first, then the done blobs, then the inherited content.
    fMasterLink.onPersist(pStep, pRecord, pRemovedValue);
    if (fDoneContent != null)
      fDoneContent.onPersist(pStep, pRecord, pRemovedValue);
    if (fDoneDefaultContent != null)
      fDoneDefaultContent.onPersist(pStep, pRecord, pRemovedValue);
    super.onPersist(pStep, pRecord, pRemovedValue);
  }

  @Override
  protected IValue<?>[] getSubValues() {
    return new IValue<?>[] { fContent, fChildren, fMasterLink, fDoneContent, fDoneDefaultContent };
  }

  @Override
  protected void writeFields(IStructWriter pWriter) {
    // Written first, with writeValue since it is not optional, and the base fields follow after
    // the done data.
    fMasterLink.writeValue(pWriter);
    pWriter.addAsString(fDoneBy);
    pWriter.addAsLong(fDoneDt);
    pWriter.addAsValueOrNull(fDoneContent);
    pWriter.addAsValueOrNull(fDoneDefaultContent);
    super.writeFields(pWriter);
  }

  @Override
  protected void readFields(StructReader pReader) {
    fMasterLink = pReader.getAsValue();
    fDoneBy = pReader.getAsString();
    fDoneDt = pReader.getAsLong();
    fDoneContent = pReader.getAsValueOrNull();
    fDoneDefaultContent = pReader.getAsValueOrNull();
    super.readFields(pReader);
  }
}
