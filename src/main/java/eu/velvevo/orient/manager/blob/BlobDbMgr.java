package eu.velvevo.orient.manager.blob;

import com.orientechnologies.orient.core.db.ODatabase;

import eu.velvevo.commons.util.lang.TunneledException;
import eu.velvevo.orient.IDatabase;
import eu.velvevo.orient.manager.IDbManager;
import eu.velvevo.orient.manager.IStManager;
import eu.velvevo.orient.utils.DbListenerAbstract;
import eu.velvevo.orient.utils.MVRBTreeStorageLazySave;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Blob manager of one database. New blob files are shared with an existing file of the same content;
 * reference counts changed by saved values are buffered and applied to the blob index at commit.
 */
public class BlobDbMgr extends DbListenerAbstract implements IDbManager {

  protected static final String DIGEST_ALGORITHM = "SHA-256";

  protected final BlobStMgr fStManager;
  protected final IDatabase fDatabase;

  /** Reference count changes of the current transaction. */
  protected final Map<BlobIndexKey, Integer> fRefDeltas = new HashMap<>();

  /** Files written by this manager and not yet seen by a commit; trashed then if nothing uses them. */
  protected final List<BlobIndexKey> fNewBlobs = new ArrayList<>();

  public BlobDbMgr(BlobStMgr pStManager, IDatabase pDatabase) {
    fStManager = pStManager;
    fDatabase = pDatabase;
    fDatabase.registerListener(this);
  }

  @Override
  public <I> I getAdapted(Class<I> pInterface) {
    return null;
  }

  @Override
  public String getName() {
    return fStManager.getName();
  }

  @Override
  public IStManager getStorageManager() {
    return fStManager;
  }

  public InputStream getInputStream(String pPath) throws IOException {
    return fStManager.getInputStream(pPath);
  }

  public File getFile(String pPath) {
    return fStManager.getFile(pPath);
  }

  /**
   * Opens a new blob file. On close, pOnClose gets the key of the file that holds the content: the
   * new one, or an existing twin (the new file is then dropped).
   */
  public OutputStream newBlobOutputStream(final Consumer<BlobIndexKey> pOnClose) throws IOException {
    final String vPath = fStManager.newPath();
    final File vFile = fStManager.getFile(vPath);
    vFile.getParentFile().mkdirs();
    final MessageDigest vDigest;
    try {
      vDigest = MessageDigest.getInstance(DIGEST_ALGORITHM);
    } catch (Exception e) {
      throw TunneledException.wrap(e);
    }
    return new DigestOutputStream(new FileOutputStream(vFile), vDigest) {
      boolean fClosed;

      @Override
      public void close() throws IOException {
        if (fClosed) return;
        fClosed = true;
        super.close();
        pOnClose.accept(addNewBlob(new BlobIndexKey(HexFormat.of().formatHex(vDigest.digest()), vFile.length(), vPath)));
      }
    };
  }

  /**
   * Looks in the index for a file of the same content; if found, the new file is dropped and the
   * found key returned.
   */
  protected BlobIndexKey addNewBlob(BlobIndexKey pNewKey) throws IOException {
    MVRBTreeStorageLazySave<BlobIndexKey, BlobIndexValue> vTree = fStManager.acquireSharedTree();
    try {
      // Keys sort by digest, length, then path, and no path is empty: the first twin is the ceiling.
      for (BlobIndexKey vKey = vTree.ceilingKey(new BlobIndexKey(pNewKey.getDigest(), pNewKey.getLength(), "")); vKey != null && vKey.isSameContentKey(pNewKey); vKey = vTree.higherKey(vKey)) {
        if (fStManager.isCheckOnlyDigestOnDedupe() || isSameContent(vKey.getPath(), pNewKey.getPath())) {
          fStManager.trashBlob(pNewKey.getPath());
          return vKey;
        }
      }
    } finally {
      fStManager.releaseSharedTree();
    }
    fNewBlobs.add(pNewKey);
    return pNewKey;
  }

  protected boolean isSameContent(String pPath1, String pPath2) throws IOException {
    try (InputStream vIn1 = new BufferedInputStream(getInputStream(pPath1)); InputStream vIn2 = new BufferedInputStream(getInputStream(pPath2))) {
      int vByte;
      do {
        vByte = vIn1.read();
        if (vByte != vIn2.read()) return false;
      } while (vByte >= 0);
      return true;
    }
  }

  /**
   * Adds pDelta to the number of stored values using the file of pKey, at the commit of the current
   * transaction.
   */
  public void addRef(BlobIndexKey pKey, int pDelta) {
    fRefDeltas.merge(pKey, pDelta, Integer::sum);
  }

  /**
   * Called by the storage manager at the end of a storage commit of this database: applies the
   * buffered counts; a file no longer used, or new and never used, goes to the trash.
   */
  public void onTxCommit() {
    if (fRefDeltas.isEmpty() && fNewBlobs.isEmpty()) return;
    MVRBTreeStorageLazySave<BlobIndexKey, BlobIndexValue> vTree = fStManager.acquireExclusiveTree();
    try {
      for (Map.Entry<BlobIndexKey, Integer> vEntry : fRefDeltas.entrySet()) {
        BlobIndexKey vKey = vEntry.getKey();
        BlobIndexValue vOld = vTree.get(vKey);
        int vCount = (vOld != null ? vOld.getRefCount() : 0) + vEntry.getValue();
        if (vCount > 0) {
          // A file unknown to the index may have been trashed since it was found as a twin.
          if (vOld == null) fStManager.untrashBlob(vKey.getPath());
          vTree.put(vKey, new BlobIndexValue(vCount));
        } else if (vOld != null) {
          vTree.remove(vKey);
          fStManager.trashBlob(vKey.getPath());
        }
      }
      for (BlobIndexKey vKey : fNewBlobs) {
        if (vTree.get(vKey) == null) fStManager.trashBlob(vKey.getPath());
      }
      vTree.lazySave();
    } finally {
      fRefDeltas.clear();
      fNewBlobs.clear();
      fStManager.releaseExclusiveTree();
    }
  }

  /**
   * New files are kept: a retried transaction may still use them.
   */
  @Override
  public void onAfterTxRollback(ODatabase pDatabase) {
    fRefDeltas.clear();
  }
}
