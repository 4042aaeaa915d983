package eu.velvevo.orient.recordstruct.lib.base;

import eu.velvevo.commons.stream.bytes.IBlob;
import eu.velvevo.commons.util.lang.TunneledException;
import eu.velvevo.orient.manager.blob.BlobDbMgr;
import eu.velvevo.orient.manager.blob.BlobIndexKey;
import eu.velvevo.orient.manager.blob.IValueBlob;
import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.IStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueOwner;
import eu.velvevo.orient.recordstruct.impl.IStructWriter;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.types.TypesBase;
import eu.velvevo.orient.recordstruct.value.ValueUpdatableAbstract;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Objects;

/**
 * Blob value: the key (path, digest, length) of a file of the "blobManager" of its database, or
 * nothing. Files may be shared by several values; saving counts the uses of each file.
 */
public class ValueBlob extends ValueUpdatableAbstract<IValueBlob> implements IValueBlob {

  /** File of the current content, null if there is no content. */
  protected BlobIndexKey fKey;

  /** File of the stored version of this value. */
  protected BlobIndexKey fSavedKey;

  public ValueBlob(IValueOwner pOwner) {
    super(pOwner);
  }

  protected ValueBlob(StructReader pReader, IValueOwner pOwner) {
    super(pOwner, false);
    String vPath = pReader.getAsString();
    String vDigest = pReader.getAsString();
    long vLength = pReader.getAsLong();
    // An empty path is written for a blob without content.
    if (vPath.length() > 0) fKey = fSavedKey = new BlobIndexKey(vDigest, vLength, vPath);
  }

  @Override
  public StructBlob getStruct() {
    return TypesBase.BLOB;
  }

  protected BlobDbMgr getBlobMgr() {
    return getDb().getManager("blobManager");
  }

  public boolean isExist() {
    return fKey != null;
  }

  @Override
  public long getLength() {
    return fKey != null ? fKey.getLength() : 0;
  }

  @Override
  public String getContentType() {
    return null;
  }

  /**
   * Returns null if there is no content.
   */
  @Override
  public InputStream getInputStream(boolean pEnsureBuffered) {
    if (fKey == null) return null;
    try {
      InputStream vIn = getBlobMgr().getInputStream(fKey.getPath());
      return pEnsureBuffered ? new BufferedInputStream(vIn) : vIn;
    } catch (Exception e) {
      throw TunneledException.wrap(e);
    }
  }

  /**
   * Returns the file of the content (to be read only), or null.
   */
  public File getFile() {
    return fKey != null ? getBlobMgr().getFile(fKey.getPath()) : null;
  }

  /**
   * Stream writing a new content, which replaces the current one when the stream is closed.
   */
  public OutputStream asOutputStream(boolean pAppend, boolean pEnsureBuffered) {
    try {
      OutputStream vOut = getBlobMgr().newBlobOutputStream(this::setKey);
      if (pAppend && fKey != null) {
        try (InputStream vIn = getInputStream(false)) {
          vIn.transferTo(vOut);
        }
      }
      return pEnsureBuffered ? new BufferedOutputStream(vOut) : vOut;
    } catch (Exception e) {
      throw TunneledException.wrap(e);
    }
  }

  @Override
  public void writeFrom(IBlob pBlob, boolean pAppend) {
    // A blob of the same database is shared, not copied.
    if (!pAppend && pBlob instanceof ValueBlob && ((ValueBlob) pBlob).getDriver() == getDriver()) {
      setKey(((ValueBlob) pBlob).fKey);
      return;
    }
    try (InputStream vIn = pBlob.getInputStream(false)) {
      if (vIn == null) {
        if (!pAppend) truncate();
        return;
      }
      try (OutputStream vOut = asOutputStream(pAppend, false)) {
        vIn.transferTo(vOut);
      }
    } catch (Exception e) {
      throw TunneledException.wrap(e);
    }
  }

  /**
   * Removes the content.
   */
  public void truncate() {
    setKey(null);
  }

  protected void setKey(BlobIndexKey pKey) {
    if (!Objects.equals(fKey, pKey)) {
      fKey = pKey;
      setDirty();
    }
  }

  /**
   * True if both blobs have no content, or contents of the same digest and length.
   */
  public static boolean isBlobsEquals(ValueBlob pBlob1, ValueBlob pBlob2) {
    BlobIndexKey vKey1 = pBlob1 != null ? pBlob1.fKey : null;
    BlobIndexKey vKey2 = pBlob2 != null ? pBlob2.fKey : null;
    return vKey1 == null ? vKey2 == null : vKey2 != null && vKey1.isSameContentKey(vKey2);
  }

  @Override
  public <RET extends IValue<IValueBlob>> RET copyFrom(IValue<?> pFromValue, CopyObjective pObjective) {
    setKey(((ValueBlob) pFromValue).fKey);
    return (RET) this;
  }

  /**
   * Before a save, the change of file since the stored version goes to the blob manager, inside a
   * transaction so that it is applied at commit.
   */
  @Override
  public void onPersist(PersistStep pStep, IRecordStruct<?> pRecord, boolean pRemovedValue) {
    boolean vRemoved = pRemovedValue || pStep == PersistStep.beforeDelete || pStep == PersistStep.afterDelete;
    if (pStep.isBeforeSave()) {
      BlobIndexKey vNewKey = vRemoved ? null : fKey;
      if (!Objects.equals(vNewKey, fSavedKey)) {
        getDb().enforceTransaction();
        BlobDbMgr vMgr = getBlobMgr();
        if (vNewKey != null) vMgr.addRef(vNewKey, 1);
        if (fSavedKey != null) vMgr.addRef(fSavedKey, -1);
      }
    } else {
      fSavedKey = vRemoved ? null : fKey;
    }
    super.onPersist(pStep, pRecord, pRemovedValue);
  }

  @Override
  public void writeValue(IStructWriter pWriter) {
    pWriter.startValue(getStruct(), IStruct.DYNAMICLENGTH_MAX_FOR_2_BYTES);
    pWriter.addAsString(fKey != null ? fKey.getPath() : "");
    pWriter.addAsString(fKey != null ? fKey.getDigest() : "");
    pWriter.addAsLong(fKey != null ? fKey.getLength() : 0L);
    pWriter.endValue(getStruct());
  }
}
