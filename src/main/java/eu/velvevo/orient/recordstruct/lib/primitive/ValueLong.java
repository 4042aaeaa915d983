/*
 * Immutable long value tied to the shared TypesPrimitives.LONG struct; StructLong uses it when no
 * index name is set, and ValueLongCustom extends it with its own struct and new flag.
 */
package eu.velvevo.orient.recordstruct.lib.primitive;

import eu.velvevo.orient.recordstruct.impl.IStructWriter;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.types.TypesPrimitives;
import eu.velvevo.orient.recordstruct.value.ValueImmutableAbstract;

public class ValueLong extends ValueImmutableAbstract<Long> {

  public ValueLong(Long pValue) {
    // Null is stored as 0L.
    super(pValue == null ? (Long)0L : pValue);
  }

  protected ValueLong(StructReader pReader) {
    super(pReader.getAsLong());
  }

  @Override
  public StructLong getStruct() {
    return TypesPrimitives.LONG;
  }

  @Override
  public void writeValue(IStructWriter pWriter) {
    // startValue and endValue bracket the single addAsLong call, with 0 given as the length.
    pWriter.startValue(getStruct(), 0);
    pWriter.addAsLong(getPojo());
    pWriter.endValue(getStruct());
  }

}
