package eu.velvevo.wspodb.struct.lib.histovers;

import eu.velvevo.orient.recordstruct.IStruct;
import eu.velvevo.wspodb.config.WspOdbTypes;
import eu.velvevo.wspodb.struct.lib.ValueExtendableBase;

/**
 * Marks a content as a snapshot of a live content.
 */
public class ValueSnapshot extends ValueExtendableBase<ValueSnapshot> {

  @Override
  public IStruct<ValueSnapshot> getStruct() {
    return WspOdbTypes.SNAPSHOT;
  }
}
