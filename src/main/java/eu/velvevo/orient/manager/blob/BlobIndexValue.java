package eu.velvevo.orient.manager.blob;

import com.orientechnologies.orient.core.serialization.OBinaryProtocol;
import com.orientechnologies.orient.core.serialization.serializer.stream.OStreamSerializer;

/**
 * Value of one blob file in the blob index: the number of stored values that use the file.
 */
public class BlobIndexValue {

  public static final OStreamSerializer SERIALIZER = new OStreamSerializer() {
    @Override
    public byte[] toStream(Object pObject) {
      return OBinaryProtocol.int2bytes(((BlobIndexValue) pObject).fRefCount);
    }

    @Override
    public Object fromStream(byte[] pStream) {
      return new BlobIndexValue(OBinaryProtocol.bytes2int(pStream));
    }

    @Override
    public String getName() {
      return "blobValue";
    }
  };

  protected final int fRefCount;

  public BlobIndexValue(int pRefCount) {
    fRefCount = pRefCount;
  }

  public int getRefCount() {
    return fRefCount;
  }
}
