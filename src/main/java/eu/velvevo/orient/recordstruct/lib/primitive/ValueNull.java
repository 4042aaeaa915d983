/*
 * Single shared value for "no value", with an empty encoding. Its struct turns any pojo into NULL
 * and reads NULL without consuming the stream, and writeValue only starts and ends an empty value.
 */
package eu.velvevo.orient.recordstruct.lib.primitive;

import eu.velvevo.orient.recordstruct.IValueOwner;
import eu.velvevo.orient.recordstruct.impl.IStructWriter;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.struct.StructAbstract;
import eu.velvevo.orient.recordstruct.types.TypesPrimitives;
import eu.velvevo.orient.recordstruct.value.ValueImmutableAbstract;

/**
 * The stored form of "no value": a single shared instance of struct {@link TypesPrimitives#NULL}.
 */
public class ValueNull extends ValueImmutableAbstract<Object> {

  /**
   * The instance that both struct methods return.
   */
  public static final ValueNull NULL = new ValueNull();

  /** Struct of NULL, with no content. */
  public static class StructNull extends StructAbstract<ValueNull> {

    public StructNull(int pCoreStructId) {
      super(pCoreStructId, 0, null);
    }

    @Override
    public ValueNull toValue(Object pPojo, IValueOwner pOwner) {
      // Every pojo, null or not, maps to NULL.
      return NULL;
    }

    @Override
    public ValueNull readValue(StructReader pReader, int pLen, IValueOwner pOwner) {
      // Reads no bytes, matching the struct's length of 0.
      return NULL;
    }
  }

  /**
   * Protected, so code outside this package and its subclasses obtains the value through NULL.
   */
  protected ValueNull() {
  }

  @Override
  public StructNull getStruct() {
    return TypesPrimitives.NULL;
  }

  @Override
  public void writeValue(IStructWriter pWriter) {
    pWriter.startValue(getStruct(), 0);
    pWriter.endValue(getStruct());
  }
}
