package eu.velvevo.orient.recordstruct.lib.tree;

import eu.velvevo.orient.recordstruct.IValueOwner;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.struct.ConversionException;
import eu.velvevo.orient.recordstruct.struct.StructAbstract;

/**
 * Struct of the leaves (ValueTreeSlotKV) of a ValueTree, each stored in its own record.
 */
public class StructTreeSlotKV extends StructAbstract<ValueTreeSlotKV<?, ?>> {

  public StructTreeSlotKV(int pCoreStructId) {
    super(pCoreStructId, LENGTH_DYNAMIC, null);
  }

  @Override
  public ValueTreeSlotKV<?, ?> toValue(Object pPojo, IValueOwner pOwner) {
    // A slot only exists inside its tree.
    throw new ConversionException(this, pPojo);
  }

  @Override
  public ValueTreeSlotKV<?, ?> readValue(StructReader pReader, int pLen, IValueOwner pOwner) {
    return new ValueTreeSlotKV<>(pReader, pOwner);
  }
}
