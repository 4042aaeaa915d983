package eu.velvevo.wspodb.struct.lib.synch;

import eu.velvevo.orient.recordstruct.IStruct;
import eu.velvevo.wspodb.config.WspOdbTypes;
import eu.velvevo.wspodb.struct.lib.ValueExtendableBase;

/**
 * Root of a synchronised domain: its record holds the synch data as extensions.
 */
public class ValueSynchDomainRoot extends ValueExtendableBase<ValueSynchDomainRoot> {

  @Override
  public IStruct<ValueSynchDomainRoot> getStruct() {
    return WspOdbTypes.SYNCH_CONTEXTROOT;
  }
}
