/*
 * Immutable byte value that always belongs to the shared BYTE struct. writeValue emits its single
 * byte between startValue and endValue.
 */
package eu.velvevo.orient.recordstruct.lib.primitive;

import eu.velvevo.orient.recordstruct.impl.IStructWriter;
import eu.velvevo.orient.recordstruct.types.TypesPrimitives;
import eu.velvevo.orient.recordstruct.value.ValueImmutableAbstract;

/**
 * Byte value of struct {@link TypesPrimitives#BYTE}.
 */
public class ValueByte extends ValueImmutableAbstract<Byte> {

  public ValueByte(byte pValue) {
    super(pValue);
  }

  @Override
  public StructByte getStruct() {
    return TypesPrimitives.BYTE;
  }

  @Override
  public void writeValue(IStructWriter pWriter) {
    pWriter.startValue(getStruct(), 0);
    pWriter.addAsByte(getPojo());
    pWriter.endValue(getStruct());
  }
}
