package eu.velvevo.wspodb.struct;

import eu.velvevo.orient.recordstruct.IValue;

/**
 * Touch stamp of a value: the transaction number of its last change.
 */
public interface IValueStamp extends IValue<Long> {

  public void setTouchStamp(Long pTouchStamp);
}
