package eu.velvevo.orient.recordstruct.lib.tree;

import eu.velvevo.orient.recordstruct.IValueOwner;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.struct.ConversionException;
import eu.velvevo.orient.recordstruct.struct.StructAbstract;

/**
 * Struct of the inner nodes (ValueTreeRake) of a ValueTree, each stored in its own record.
 */
public class StructTreeRake extends StructAbstract<ValueTreeRake<?, ?>> {

  public StructTreeRake(int pCoreStructId) {
    super(pCoreStructId, LENGTH_DYNAMIC, null);
  }

  @Override
  public ValueTreeRake<?, ?> toValue(Object pPojo, IValueOwner pOwner) {
    // A rake only exists inside its tree.
    throw new ConversionException(this, pPojo);
  }

  @Override
  public ValueTreeRake<?, ?> readValue(StructReader pReader, int pLen, IValueOwner pOwner) {
    return new ValueTreeRake<>(pReader, pOwner);
  }
}
