/*
 * Immutable integer value tied to the shared TypesPrimitives.INTEGER struct, built from an Integer
 * or from a reader and written back through a struct writer.
 */
package eu.velvevo.orient.recordstruct.lib.primitive;

import eu.velvevo.orient.recordstruct.impl.IStructWriter;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.types.TypesPrimitives;
import eu.velvevo.orient.recordstruct.value.ValueImmutableAbstract;

/**
 * Basic implementation with a struct statically bound to {@link TypesPrimitives#INTEGER}.
 */
public class ValueInteger extends ValueImmutableAbstract<Integer> {

  public ValueInteger(Integer pValue) {
    // Null is stored as 0.
    super(pValue == null ? 0 : pValue);
  }

  protected ValueInteger(StructReader pReader) {
    super(pReader.getAsInteger());
  }

  @Override
  public StructInteger getStruct() {
    return TypesPrimitives.INTEGER;
  }

  @Override
  public void writeValue(IStructWriter pWriter) {
    // startValue and endValue bracket the single addAsInteger call, with 0 given as the length.
    pWriter.startValue(getStruct(), 0);
    pWriter.addAsInteger(getPojo());
    pWriter.endValue(getStruct());
  }

}
