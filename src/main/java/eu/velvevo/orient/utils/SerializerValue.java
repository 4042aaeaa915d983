/*
 * Converts objects to bytes and back through the storage library's stream serializer interface:
 * toStream wraps the object in a struct value from StructProvider and writes it, and fromStream
 * reads a struct value back and returns its pojo.
 */
package eu.velvevo.orient.utils;

import com.orientechnologies.orient.core.serialization.serializer.stream.OStreamSerializer;

import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.impl.StructWriter;
import eu.velvevo.orient.recordstruct.struct.StructProvider;

/**
 * Serializer writing an object as a struct value (found by StructProvider for its class) and reading back its pojo.
 */
public class SerializerValue implements OStreamSerializer {

  public static final SerializerValue SERIALIZER_AS_POJO = new SerializerValue();

  @Override
  public byte[] toStream(Object pObject) {
    StructWriter vWriter = new StructWriter(64);
    StructProvider.newValue(pObject, null).writeValue(vWriter);
    return vWriter.toByteArray(0);
  }

  @Override
  public Object fromStream(byte[] pStream) {
    // The whole array is read from offset 0, and callers get the plain object rather than the
    // struct value wrapping it.
    IValue<?> vValue = new StructReader(pStream, 0, null).getAsValue();
    return vValue.getPojo();
  }

  @Override
  public String getName() {
    return "scValue";
  }
}
