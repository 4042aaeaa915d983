package eu.velvevo.wspodb.struct.lib.synch;

import eu.velvevo.orient.recordstruct.IStruct;
import eu.velvevo.wspodb.config.WspOdbTypes;
import eu.velvevo.wspodb.struct.lib.ValueExtendableBase;

/**
 * Server to synchronise with: its record holds the synch data as extensions.
 */
public class ValueSynchServer extends ValueExtendableBase<ValueSynchServer> {

  @Override
  public IStruct<ValueSynchServer> getStruct() {
    return WspOdbTypes.SYNCH_SERVER;
  }
}
