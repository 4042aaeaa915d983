package eu.velvevo.orient.manager.blob;

import eu.velvevo.commons.stream.bytes.IBlob;
import eu.velvevo.orient.recordstruct.IValue;

/**
 * Value holding a blob stored by the blob manager of its database.
 */
public interface IValueBlob extends IValue<IValueBlob>, IBlob {

  /**
   * Sets the content of this blob to the content of pBlob (added after the current one if pAppend).
   */
  void writeFrom(IBlob pBlob, boolean pAppend);
}
