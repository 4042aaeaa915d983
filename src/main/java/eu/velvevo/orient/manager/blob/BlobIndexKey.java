/*
 * Key of a blob file in the blob index, ordered by digest, then length, then path, so keys of the
 * same content sit next to each other. SERIALIZER writes and reads the three fields in that same
 * order. equals follows compareTo, and hashCode uses only the path.
 */
package eu.velvevo.orient.manager.blob;

import com.orientechnologies.orient.core.serialization.serializer.stream.OStreamSerializer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Key of one blob file in the blob index: content digest, length, then path. Files of the same
 * content sort side by side, so a new blob finds its twins.
 */
public class BlobIndexKey implements Comparable<BlobIndexKey> {

  /**
   * toStream and fromStream must keep the same field order (digest, length, path), or stored keys
   * decode into the wrong fields.
   */
  public static final OStreamSerializer SERIALIZER = new OStreamSerializer() {
    @Override
    public byte[] toStream(Object pObject) throws IOException {
      BlobIndexKey vKey = (BlobIndexKey) pObject;
      ByteArrayOutputStream vBytes = new ByteArrayOutputStream(128);
      DataOutputStream vOut = new DataOutputStream(vBytes);
      // writeUTF adds a two-byte length prefix, so a digest or path over 65535 encoded bytes
      // throws UTFDataFormatException.
      vOut.writeUTF(vKey.fDigest);
      vOut.writeLong(vKey.fLength);
      vOut.writeUTF(vKey.fPath);
      return vBytes.toByteArray();
    }

    @Override
    public Object fromStream(byte[] pStream) throws IOException {
      DataInputStream vIn = new DataInputStream(new ByteArrayInputStream(pStream));
      return new BlobIndexKey(vIn.readUTF(), vIn.readLong(), vIn.readUTF());
    }

    @Override
    public String getName() {
      return "blobKey";
    }
  };

  protected final String fDigest;
  protected final long fLength;
  protected final String fPath;

  public BlobIndexKey(String pDigest, long pLength, String pPath) {
    fDigest = pDigest;
    fLength = pLength;
    fPath = pPath;
  }

  public String getDigest() {
    return fDigest;
  }

  public long getLength() {
    return fLength;
  }

  public String getPath() {
    return fPath;
  }

  /** True if both keys have the same digest and length. */
  public boolean isSameContentKey(BlobIndexKey pOther) {
    // Unlike equals, the path is ignored here: ("ab", 5, "x") and ("ab", 5, "y") count as the same
    // content.
    return fLength == pOther.fLength && fDigest.equals(pOther.fDigest);
  }

  @Override
  public int compareTo(BlobIndexKey pOther) {
    // Example: ("ab", 5, "x") against ("ab", 5, "y") gives 0 on digest and 0 on length, so the
    // path decides and the result is negative.
    int vCmp = fDigest.compareTo(pOther.fDigest);
    if (vCmp == 0) vCmp = Long.compare(fLength, pOther.fLength);
    return vCmp != 0 ? vCmp : fPath.compareTo(pOther.fPath);
  }

  @Override
  public boolean equals(Object pObj) {
    return pObj instanceof BlobIndexKey && compareTo((BlobIndexKey) pObj) == 0;
  }

  @Override
  public int hashCode() {
    // Equal keys always have equal paths, so hashing on the path alone stays consistent with
    // equals.
    return fPath.hashCode();
  }
}
