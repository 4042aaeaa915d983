/*
 * Keeps a count of history entries and an optional link to the newest entry, both written before
 * the base fields and read back in the same order. The count is stored only through
 * setCountEntries and is not checked against the chain. The link is created lazily and takes part
 * in persisting and visiting.
 */
package eu.velvevo.wspodb.struct.lib.histovers;

import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.IStruct;
import eu.velvevo.orient.recordstruct.IValueVisitor;
import eu.velvevo.orient.recordstruct.impl.IStructWriter;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.lib.link.ValueLinkTiny;
import eu.velvevo.orient.recordstruct.link.IValueLink;
import eu.velvevo.wspodb.config.WspOdbTypes;
import eu.velvevo.wspodb.struct.lib.ValueExtendableBase;

/**
 * History root of a live content: the count of history entries and the link (LINK_OLDER_HISTO) to
 * the newest entry, each entry linking to the next older one.
 */
public class ValueHistoRoot extends ValueExtendableBase<ValueHistoRoot> {

  protected int fCountEntries;
  protected ValueLinkTiny fOlderEntry;

  @Override
  public IStruct<ValueHistoRoot> getStruct() {
    return WspOdbTypes.HISTO_ROOT;
  }

  public int getCountEntries() {
    return fCountEntries;
  }

  public void setCountEntries(int pCount) {
    fCountEntries = pCount;
    setDirty();
  }

  /** Link to the newest entry, null if none was ever set. */
  public IValueLink.IValueLinkInternal getOlderEntry() {
    return fOlderEntry;
  }

  public IValueLink.IValueLinkInternal getOrCreateOlderEntry() {
    // The link starts with no target and with this value as owner.
    if (fOlderEntry == null)
      fOlderEntry = WspOdbTypes.LINK_OLDER_HISTO.toValue(null, this);
    return fOlderEntry;
  }

  @Override
  public void onPersist(PersistStep pStep, IRecordStruct<?> pRecord, boolean pRemovedValue) {
    // The link gets the persist step before the base class.
    if (fOlderEntry != null)
      fOlderEntry.onPersist(pStep, pRecord, pRemovedValue);
    super.onPersist(pStep, pRecord, pRemovedValue);
  }

  @Override
  public IValueVisitor.Result accept(IValueVisitor pVisitor) {
    // The link is visited whenever the base visit did not stop, whatever else that visit returned,
    // and the link's result then replaces the base result.
    IValueVisitor.Result vResult = super.accept(pVisitor);
    if (vResult != IValueVisitor.Result.stopVisiting && fOlderEntry != null)
      return fOlderEntry.accept(pVisitor);
    return vResult;
  }

  @Override
  protected void writeFields(IStructWriter pWriter) {
    // The count uses the dynamic-length int encoding, read back with getAsIntDynLength.
    pWriter.addAsIntDynLength(fCountEntries);
    pWriter.addAsValueOrNull(fOlderEntry);
    super.writeFields(pWriter);
  }

  @Override
  protected void readFields(StructReader pReader) {
    fCountEntries = pReader.getAsIntDynLength();
    fOlderEntry = pReader.getAsValueOrNull();
    super.readFields(pReader);
  }
}
