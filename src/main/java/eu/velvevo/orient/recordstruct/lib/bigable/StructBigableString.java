package eu.velvevo.orient.recordstruct.lib.bigable;

import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueOwner;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.struct.StructBigableCollectionAbstract;

/**
 * Type id reserved for a string kept inline or in a sub-record by length; no value class
 * implements it yet.
 */
public class StructBigableString extends StructBigableCollectionAbstract<IValue<?>> {

  public StructBigableString(int pCoreStructId) {
    super(pCoreStructId, null);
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
