package eu.velvevo.wspodb.struct.lib.synch;

import eu.velvevo.orient.recordstruct.IStruct;
import eu.velvevo.wspodb.config.WspOdbTypes;

/**
 * Touch stamp as known by a synchronised server.
 */
public class ValueServerStamp extends ValueStamp {

  @Override
  public IStruct<ValueServerStamp> getStruct() {
    return WspOdbTypes.SYNCH_SERVERSTAMP;
  }
}
