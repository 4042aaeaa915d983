package eu.velvevo.wspodb.struct.lib.histovers;

import eu.velvevo.orient.recordstruct.IStruct;
import eu.velvevo.wspodb.config.WspOdbTypes;
import eu.velvevo.wspodb.struct.lib.ValueExtendableBase;

/**
 * Marks a content as a version of a live content.
 */
public class ValueVersion extends ValueExtendableBase<ValueVersion> {

  @Override
  public IStruct<ValueVersion> getStruct() {
    return WspOdbTypes.VERSION;
  }
}
