package eu.velvevo.orient.recordstruct.link;

import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.utils.BufferRecordsToUpdate;

/**
 * Moves a link onto a new linked record (see {@link LinkUtils#switchIdInAllLinkers}); the records
 * to save or delete are added to the buffer.
 */
public interface ISwitchLinkedManager {

  public void switchLinked(ILink pLink, IRecordStruct<IValue<?>> pNewLinked, BufferRecordsToUpdate<IRecordStruct<IValue<?>>> pRecordsToUpdate, Object... pOptions);
}
