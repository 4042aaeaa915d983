/*
 * Registers a dynamic-length struct id; both toValue and readValue raise ScException for any
 * input, so no value of this struct can be built or read.
 */
package eu.velvevo.orient.recordstruct.lib.base;

import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueOwner;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.struct.StructAbstract;

/**
 * Type id reserved for an unsorted set of values; no value class implements it yet.
 */
public class StructSet extends StructAbstract<IValue<?>> {

  public StructSet(int pCoreStructId) {
    super(pCoreStructId, LENGTH_DYNAMIC, null);
  }

  @Override
  public IValue<?> toValue(Object pPojo, IValueOwner pOwner) {
    throw new ScException("not implemented");
  }

  @Override
  public IValue<?> readValue(StructReader pReader, int pLen, IValueOwner pOwner) {
    throw new ScException("not implemented");
  }
}
