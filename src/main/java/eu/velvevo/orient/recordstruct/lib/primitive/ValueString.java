/*
 * Immutable string value that belongs to the shared STRING struct and is written as raw chars.
 */
package eu.velvevo.orient.recordstruct.lib.primitive;

import eu.velvevo.orient.recordstruct.impl.IStructWriter;
import eu.velvevo.orient.recordstruct.types.TypesPrimitives;
import eu.velvevo.orient.recordstruct.value.ValueImmutableAbstract;

/**
 * String value of struct {@link TypesPrimitives#STRING}.
 */
public class ValueString extends ValueImmutableAbstract<String> {

  public ValueString(String pValue) {
    super(pValue);
  }

  @Override
  public StructString getStruct() {
    return TypesPrimitives.STRING;
  }

  @Override
  public void writeValue(IStructWriter pWriter) {
    String vPojo = getPojo();
    // The length is 2 bytes per char, so "abc" gives 6, matching what writeChars emits.
    pWriter.startValue(getStruct(), vPojo.length() * Character.BYTES);
    pWriter.writeChars(vPojo);
    pWriter.endValue(getStruct());
  }
}
