/*
 * Stores one flag, liveDirty, ahead of the base fields; setLiveDirty marks the value dirty only
 * when the flag actually changes, so setting the same value again writes nothing new.
 */
package eu.velvevo.wspodb.struct.lib.histovers;

import eu.velvevo.orient.recordstruct.IStruct;
import eu.velvevo.orient.recordstruct.impl.IStructWriter;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.wspodb.config.WspOdbTypes;
import eu.velvevo.wspodb.struct.lib.ValueExtendableBase;

/**
 * Snapshot root of a live content; liveDirty tells that the live content changed since its last
 * snapshot.
 */
public class ValueSnapshotRoot extends ValueExtendableBase<ValueSnapshotRoot> {

  protected boolean fLiveDirty;

  @Override
  public IStruct<ValueSnapshotRoot> getStruct() {
    return WspOdbTypes.SNAPSHOT_ROOT;
  }

  public void setLiveDirty(boolean pLiveDirty) {
    if (fLiveDirty != pLiveDirty) {
      fLiveDirty = pLiveDirty;
      setDirty();
    }
  }

  @Override
  protected void writeFields(IStructWriter pWriter) {
    pWriter.addAsBoolean(fLiveDirty);
    super.writeFields(pWriter);
  }

  @Override
  protected void readFields(StructReader pReader) {
    // Written as a boolean and read back as a byte, where any non-zero value means true.
    fLiveDirty = pReader.getAsByte() != 0;
    super.readFields(pReader);
  }
}
