package eu.velvevo.orient.recordstruct.types;

import eu.velvevo.orient.recordstruct.lib.primitive.StructByte;
import eu.velvevo.orient.recordstruct.lib.primitive.StructInteger;
import eu.velvevo.orient.recordstruct.lib.primitive.StructLong;
import eu.velvevo.orient.recordstruct.lib.primitive.StructString;
import eu.velvevo.orient.recordstruct.lib.primitive.ValueNull;

/**
 * Static references to the primitive types (type ids 0 to 127).
 */
public abstract class TypesPrimitives {

  /** Id 0, so the zero padding at the end of a record reads as NULL values. */
  public static final ValueNull.StructNull NULL = new ValueNull.StructNull(0);
  public static final StructByte BYTE = new StructByte(3);
  public static final StructInteger INTEGER = new StructInteger(4);
  public static final StructLong LONG = new StructLong(5);
  public static final StructString STRING = new StructString(10);
}
