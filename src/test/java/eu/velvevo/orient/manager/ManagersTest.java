/*
 * Tests the managers a DbDriver carries, against a temporary database. open registers two rid
 * indexes, a counter, a singleton and the blob manager. Each test acquires a database from that
 * driver, writes through the managers and checks the result, often after closing and calling open
 * again, so that only persisted state can answer. The helpers save blobs and maps as values of
 * records in the "default" cluster, and clear the level-1 cache before loading so that reads come
 * from storage. The covered cases include conditional index writes, transactional buffering,
 * rollback and failed commits, blob file sharing with reference counts and a delete lock, and the
 * current-database handling around pooled databases.
 */
package eu.velvevo.orient.manager;

import static org.junit.Assert.*;

import com.orientechnologies.orient.core.db.ODatabaseRecordThreadLocal;
import com.orientechnologies.orient.core.exception.OConcurrentModificationException;
import com.orientechnologies.orient.core.id.ORID;
import com.orientechnologies.orient.core.id.ORecordId;
import com.orientechnologies.orient.core.record.ORecordInternal;
import com.orientechnologies.orient.core.storage.impl.local.OStorageLocal;

import eu.velvevo.orient.IDatabase;
import eu.velvevo.orient.TempDb;
import eu.velvevo.orient.engine.DbDriver;
import eu.velvevo.orient.manager.blob.BlobStMgr;
import eu.velvevo.orient.manager.counter.CounterMgr;
import eu.velvevo.orient.manager.counter.ICounterMgr;
import eu.velvevo.orient.manager.index.IIndexMonoDbMgr;
import eu.velvevo.orient.manager.index.IndexMonoRidStMgr;
import eu.velvevo.orient.manager.index.OTreeDataProv;
import eu.velvevo.orient.manager.singleton.ISingletonMgr;
import eu.velvevo.orient.manager.singleton.SingletonMgr;
import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueOwner;
import eu.velvevo.orient.recordstruct.lib.base.StructMap;
import eu.velvevo.orient.recordstruct.lib.base.ValueBlob;
import eu.velvevo.orient.recordstruct.lib.base.ValueDictionary;
import eu.velvevo.orient.recordstruct.lib.primitive.StructLong;
import eu.velvevo.orient.recordstruct.lib.primitive.ValueLong;
import eu.velvevo.orient.recordstruct.struct.ExtendedStructId;
import eu.velvevo.orient.recordstruct.types.TypesBase;
import eu.velvevo.orient.utils.MVRBTreeStorageLazySave;
import eu.velvevo.orient.utils.SerializerValue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import org.junit.Test;

/**
 * Index, value index, blob, counter and singleton managers on a driver.
 */
public class ManagersTest extends TempDb {
  /**
   * A long struct bound to the index "vix": as the tests assert, a saved value of it puts its long
   * pojo into "vix" as a key mapped to the holding record's id, also when the value sits inside a
   * map or is a map key.
   */
  static final StructLong ID = new StructLong(new ExtendedStructId(243, 1)).setIndex("vix");

  /**
   * Every test registers the same managers through this method before acquireDatabase; the names
   * "ix", "vix", "cnt" and "one" are the keys later passed to getManager.
   */
  DbDriver open() {
    DbDriver vDriver = driver();
    vDriver.addManager(new IndexMonoRidStMgr<Object>("ix", vDriver));
    vDriver.addManager(new IndexMonoRidStMgr<Object>("vix", vDriver));
    vDriver.addManager(new CounterMgr("cnt", vDriver));
    vDriver.addManager(new SingletonMgr("one", vDriver));
    // The blob manager gets no name here; the tests reach it as "blobManager".
    vDriver.addManager(new BlobStMgr(vDriver));
    return vDriver;
  }

  /**
   * Writes the UTF-8 bytes of pText into a new blob owned by pOwner; try-with-resources closes the
   * stream, so the content is complete before the blob is put into a record.
   */
  static ValueBlob blob(IValueOwner pOwner, String pText) throws Exception {
    ValueBlob vBlob = new ValueBlob(pOwner);
    try (OutputStream vOut = vBlob.asOutputStream(false, true)) {
      vOut.write(pText.getBytes("UTF-8"));
    }
    return vBlob;
  }

  /**
   * Returns the value as read from the record after save, so its getRecord gives the saved
   * identity and getFile gives the stored file.
   */
  static ValueBlob saveBlob(IDatabase pDb, String pText) throws Exception {
    IRecordStruct<IValue<?>> vRec = pDb.newRecord("default");
    vRec.setValue(blob(vRec, pText));
    pDb.save(vRec);
    return (ValueBlob) vRec.getValue();
  }

  /** A record holding pMap with a dozen more entries. */
  static ORID saveMap(IDatabase pDb, Map<Object, IValue<?>> pMap, Object pKey, IValue<?> pValue) {
    IRecordStruct<IValue<?>> vRec = pDb.newRecord("default");
    vRec.setValue((IValue<?>) pMap);
    // Twelve filler entries go in before the key under test: string keys k0 to k11, or ValueLong
    // keys 0 to 11 when pKey is not a String. For example, with key "file" the map holds 13
    // entries when saved.
    for (long i = 0; i < 12; i++) pMap.put(pKey instanceof String ? "k" + i : new ValueLong(i), new ValueLong(i));
    pMap.put(pKey, pValue);
    pDb.save(vRec);
    // A copy of the identity is returned, taken apart from the record object.
    return vRec.getIdentity().copy();
  }

  static Map<Object, IValue<?>> loadMap(IDatabase pDb, ORID pRid) {
    // Clearing the level-1 cache makes the load read the record from storage, not from the
    // in-memory object the test just changed.
    pDb.getLevel1Cache().clear();
    return pDb.loadValue(pRid);
  }

  static String read(IDatabase pDb, ORID pRid) throws Exception {
    pDb.getLevel1Cache().clear();
    return text(pDb.loadValue(pRid));
  }

  /**
   * Reads the whole blob and decodes it as UTF-8; the stream is closed on return.
   */
  static String text(ValueBlob pBlob) throws Exception {
    try (InputStream vIn = pBlob.getInputStream(true)) {
      return new String(vIn.readAllBytes(), "UTF-8");
    }
  }

  @Test
  public void testManagersKeepStateAcrossReopen() throws Exception {
    DbDriver vDriver = open();
    IDatabase vDb = vDriver.acquireDatabase();
    ICounterMgr vCnt = vDb.getManager("cnt");
    // The counter starts at 1 and goes up by one per nextValue; peekValue then reports 2.
    assertEquals(1, vCnt.nextValue());
    assertEquals(2, vCnt.nextValue());
    assertEquals(2, vCnt.peekValue());
    ORID vSingle = ((ISingletonMgr) vDb.getManager("one")).getSingletonRid();
    assertNotNull(vDb.load(vSingle));
    IIndexMonoDbMgr<Object, ORID> vIx = vDb.getManager("ix");
    vIx.put("k", vSingle);
    // Saving a value of ID with pojo 42 is enough to put key 42 into "vix" with the new record's
    // id.
    ORID vIndexed = save(vDb, ID.toValue(42L, null));
    assertEquals(vIndexed, ((IIndexMonoDbMgr<Object, ORID>) vDb.getManager("vix")).get(42L));
    ORID vBlob = saveBlob(vDb, "hello").getRecord().getIdentity().copy();
    assertEquals("hello", read(vDb, vBlob));
    // Both the database and the driver are closed, so the second half sees only what reached
    // storage.
    vDb.close();
    vDriver.close();

    vDb = open().acquireDatabase();
    // The rest of the reserved series of 16 is skipped after a restart.
    assertEquals(17, ((ICounterMgr) vDb.getManager("cnt")).nextValue());
    // The singleton manager returns the same record id after the reopen; it does not create a new
    // one.
    assertEquals(vSingle, ((ISingletonMgr) vDb.getManager("one")).getSingletonRid());
    vIx = vDb.getManager("ix");
    assertEquals(vSingle, vIx.get("k"));
    assertEquals(vIndexed, ((IIndexMonoDbMgr<Object, ORID>) vDb.getManager("vix")).get(42L));
    assertEquals("hello", read(vDb, vBlob));
    vDb.close();
  }

  @Test
  public void testIndexConditionalAndTransaction() {
    IDatabase vDb = open().acquireDatabase();
    IIndexMonoDbMgr<Object, ORID> vIx = vDb.getManager("ix");
    ORID vRid = save(vDb, new ValueLong(1L));
    // The third argument is the expected current value, and null means the key must be absent. The
    // first put succeeds; the second, with "c" already mapped, throws
    // OConcurrentModificationException.
    vIx.put("c", vRid, null);
    try {
      vIx.put("c", vRid, null);
      fail();
    } catch (OConcurrentModificationException e) {
    }
    try {
      // The remove expects "c" to be absent, but "c" holds vRid, so it throws; the remove below
      // with vRid as the expected value succeeds.
      vIx.remove("c", null);
      fail();
    } catch (OConcurrentModificationException e) {
    }
    vIx.remove("c", vRid);
    assertNull(vIx.get("c"));
    // Removing a missing key without an expected value does not throw.
    vIx.remove("absent");

    vDb.begin();
    // Inside the transaction, get sees the buffered put, but getCommitedMap shows it only after
    // commit.
    vIx.put("t", vRid);
    assertEquals(vRid, vIx.get("t"));
    assertNull(vIx.getCommitedMap().get("t"));
    vDb.commit();
    assertEquals(vRid, vIx.getCommitedMap().get("t"));
    vDb.begin();
    // The buffered remove hides "t" from get until rollback discards it, and then the committed
    // mapping shows again.
    vIx.remove("t");
    assertNull(vIx.get("t"));
    vDb.rollback();
    assertEquals(vRid, vIx.get("t"));
    // In a transaction a wrong expected value fails at commit, and nothing is applied.
    vDb.begin();
    vIx.put("u", vRid);
    vIx.put("t", vRid, null);
    try {
      vDb.commit();
      fail();
    } catch (OConcurrentModificationException e) {
    }
    assertNull(vIx.get("u"));
    vDb.close();
  }

  /** The stored tree of index "ix", read from its record. */
  static Map<Object, ORID> storedIndex(DbDriver pDriver) {
    // Reads the tree directly from storage instead of through the manager: the storage property
    // "ix" holds the rid of the tree record in the "index" cluster, and keys and values both use
    // the POJO serializer.
    MVRBTreeStorageLazySave<Object, ORID> vTree = new MVRBTreeStorageLazySave<>(new OTreeDataProv<>((OStorageLocal) pDriver.getStorage(), "index",
        new ORecordId(pDriver.getStorage().getProperty("ix")), SerializerValue.SERIALIZER_AS_POJO, SerializerValue.SERIALIZER_AS_POJO));
    // The tree must be loaded before it can be read as a map.
    vTree.load();
    return vTree;
  }

  /**
   * In a transaction, get sees buffered conditional and null writes as they will be committed; a failed condition
   * applies no entry of the commit; a conditional remove outside a transaction is stored at once.
   */
  @Test
  public void testIndexBufferedAndConditionalWrites() {
    DbDriver vDriver = open();
    IDatabase vDb = vDriver.acquireDatabase();
    IIndexMonoDbMgr<Object, ORID> vIx = vDb.getManager("ix");
    ORID vRid = save(vDb, new ValueLong(1L)), vRid2 = save(vDb, new ValueLong(2L));
    // Four keys are mapped to vRid outside a transaction, so the conditional writes below have
    // known current values.
    for (String vKey : new String[] { "a", "b", "c", "z" }) vIx.put(vKey, vRid);
    vDb.begin();
    // These are a conditional put expecting vRid, a conditional remove, a put of null that clears
    // "c", and a put that expects "n" to be absent.
    vIx.put("a", vRid2, vRid);
    vIx.remove("b", vRid);
    vIx.put("c", null);
    vIx.put("n", vRid2, null);
    // The same reads run twice: first on the buffered writes (i == 0), then on the committed state
    // after the commit.
    for (int i = 0; i < 2; i++) {
      assertEquals(vRid2, vIx.get("a"));
      assertNull(vIx.get("b"));
      assertNull(vIx.get("c"));
      assertEquals(vRid2, vIx.get("n"));
      if (i == 0) vDb.commit();
    }

    vDb.begin();
    vIx.put("d", vRid);
    // "e" is absent, so expecting vRid2 fails at commit, and the unconditional put of "d" is not
    // applied either.
    vIx.put("e", vRid, vRid2);
    try {
      vDb.commit();
      fail("e is absent");
    } catch (OConcurrentModificationException e) {
    }
    assertNull(vIx.get("d"));

    // Outside a transaction the conditional remove reaches the stored tree at once, as storedIndex
    // shows without any commit.
    vIx.remove("z", vRid);
    assertFalse(storedIndex(vDriver).containsKey("z"));
    vDb.close();
  }

  /** Clearing an index whose stored tree record is missing starts a new empty tree. */
  @Test
  public void testClearIndexWithMissingTree() {
    DbDriver vDriver = open();
    // Points "ix" at position 999 of the "index" cluster, a tree record the test treats as
    // missing.
    vDriver.getStorage().setProperty("ix", new ORecordId(vDriver.getStorage().getClusterIdByName("index"), 999).toString());
    IDatabase vDb = vDriver.acquireDatabase();
    IIndexMonoDbMgr<Object, ORID> vIx = vDb.getManager("ix");
    ((IndexMonoRidStMgr<?>) vIx.getStorageManager()).clearIndex(false);
    ORID vRid = save(vDb, new ValueLong(1L));
    vIx.put("k", vRid);
    // The stored tree is read through the property "ix" and holds "k", so clearIndex left the
    // property pointing at a working tree.
    assertEquals(vRid, storedIndex(vDriver).get("k"));
    vDb.close();
  }

  @Test
  public void testValueIndexFollowsRecord() {
    IDatabase vDb = open().acquireDatabase();
    IIndexMonoDbMgr<Object, ORID> vIx = vDb.getManager("vix");
    ORID vRid = save(vDb, ID.toValue(7L, null));
    // With the cache cleared, the load returns a record read from storage, as in a later session.
    vDb.getLevel1Cache().clear();
    IRecordStruct<IValue<?>> vRec = vDb.load(vRid);
    vRec.getValue(); // a replaced value is reported to its struct only if it was read
    vRec.setValue(ID.toValue(8L, vRec));
    // Saving the record with pojo 8 replaces index key 7 by 8 for the same rid.
    vDb.save(vRec);
    assertNull(vIx.get(7L));
    assertEquals(vRid, vIx.get(8L));
    // Deleting the record removes its value's index entry.
    vDb.delete((ORecordInternal<?>) vDb.load(vRid));
    assertNull(vIx.get(8L));
    vDb.close();
  }

  @Test
  public void testBlobSharingAndDeleteLock() throws Exception {
    IDatabase vDb = open().acquireDatabase();
    BlobStMgr vMgr = (BlobStMgr) vDb.getManager("blobManager").getStorageManager();
    ValueBlob vB1 = saveBlob(vDb, "same");
    // Two blobs with the same content share one file; the committed map then has an entry whose
    // reference count is 2.
    ValueBlob vB2 = saveBlob(vDb, "same");
    File vFile = vB1.getFile();
    assertEquals(vFile, vB2.getFile());
    assertEquals(2, vMgr.getCommitedMap().values().iterator().next().getRefCount());
    // Deleting one holder drops a reference, but the file stays for the other.
    vDb.delete((ORecordInternal<?>) vDb.load(vB1.getRecord().getIdentity()));
    assertTrue(vFile.isFile());
    // While deletes are locked, the file outlives its last reference; unlocking deletes it and
    // empties the committed map.
    vMgr.lockDeleteBlobs();
    vDb.delete((ORecordInternal<?>) vDb.load(vB2.getRecord().getIdentity()));
    assertTrue(vFile.isFile());
    vMgr.unlockDeleteBlobs();
    assertFalse(vFile.isFile());
    assertTrue(vMgr.getCommitedMap().isEmpty());
    vDb.close();
  }

  /** A manager borrowing and returning a pooled database leaves the caller's database current. */
  @Test
  public void testCurrentDbKeptWhenManagerBorrowsPooledDb() {
    DbDriver vDriver = open();
    // The thread-local database is opened first, so it is the current one before vDb is acquired.
    IDatabase vTl = vDriver.openThreadLocalDatabase();
    IDatabase vDb = vDriver.acquireDatabase();
    ORID vRid = save(vDb, new ValueLong(5L));
    vDb.getLevel1Cache().clear();
    // The record is loaded before the counter and singleton managers run, then checked to still
    // belong to vDb and still read its value.
    IRecordStruct<IValue<?>> vRec = vDb.load(vRid);
    ((ICounterMgr) vDb.getManager("cnt")).nextValue();
    ((ISingletonMgr) vDb.getManager("one")).getSingletonRid();
    assertSame(vDb, vRec.getDb());
    assertEquals(5L, ((ValueLong) vRec.getValue()).getPojo().longValue());
    vDb.close();
    // After vDb closes, the thread-local database is current again.
    assertSame(vTl, ODatabaseRecordThreadLocal.INSTANCE.get());
    vDriver.closeThreadLocalDatabase();
  }

  /** A blob replaced in a dictionary is released once: its file, shared with another record, stays until that one goes. */
  @Test
  public void testReplacedBlobInDictionaryReleasedOnce() throws Exception {
    IDatabase vDb = open().acquireDatabase();
    IRecordStruct<IValue<?>> vA = vDb.newRecord("default");
    ValueDictionary<IValue<?>> vDic = new ValueDictionary<>(vA);
    // Record A holds, among twelve fillers, a blob with the same text as the blob of record B
    // saved next, so both use one file.
    ORID vRidA = saveMap(vDb, (Map) vDic, "file", blob(vDic, "shared text"));
    ValueBlob vB = saveBlob(vDb, "shared text");
    ORID vRidB = vB.getRecord().getIdentity().copy();
    File vFile = vB.getFile();
    vDb.close();

    vDb = open().acquireDatabase();
    Map<Object, IValue<?>> vMap = loadMap(vDb, vRidA);
    // Replacing A's blob releases the old one; the file survives because B still holds a
    // reference.
    vMap.put("file", blob((IValueOwner) vMap, "new text"));
    vDb.save(((IValueOwner) vMap).getRecord());
    assertEquals("shared text", read(vDb, vRidB));
    // Deleting B drops the last reference, and the file goes; A keeps its new blob.
    vDb.delete((ORecordInternal<?>) vDb.load(vRidB));
    assertFalse(vFile.isFile());
    assertEquals("new text", text((ValueBlob) loadMap(vDb, vRidA).get("file")));
    vDb.close();
  }

  /** A value replaced in a sorted or hash map leaves the index; keys other than strings are indexed values too, and stay. */
  @Test
  public void testReplacedValueInMapLeavesIndex() {
    // The same check runs on a sorted dictionary, a map and a sorted map, each saved and reloaded
    // through its own open.
    for (StructMap vStruct : new StructMap[] { TypesBase.SORTED_DICTIONARY, TypesBase.MAP, TypesBase.SORTED_MAP }) {
      // A sorted dictionary uses string keys, so its key is "id"; the maps use an ID value with
      // pojo -1 as key, which is itself indexed in "vix".
      Object vKey = vStruct == TypesBase.SORTED_DICTIONARY ? "id" : ID.toValue(-1L, null);
      IDatabase vDb = open().acquireDatabase();
      ORID vRid = saveMap(vDb, (Map) vStruct.toValue(null, null), vKey, ID.toValue(2000L, null));
      vDb.close();

      vDb = open().acquireDatabase();
      Map<Object, IValue<?>> vMap = loadMap(vDb, vRid);
      // Putting pojo 2001 under the same key replaces the indexed value 2000.
      vMap.put(vKey, ID.toValue(2001L, (IValueOwner) vMap));
      vDb.save(((IValueOwner) vMap).getRecord());
      IIndexMonoDbMgr<Object, ORID> vIx = vDb.getManager("vix");
      assertNull(vIx.get(2000L));
      assertEquals(vRid, vIx.get(2001L));
      // Key -1 stays in the index for the maps, and the dictionary never had it.
      assertEquals(vKey instanceof String ? null : vRid, vIx.get(-1L));
      vDb.close();
    }
  }

  /** An empty blob meta file stops the blob manager at every request, instead of restarting the ids over the stored blobs. */
  @Test
  public void testUnreadableBlobMetaRefusedAgain() throws Exception {
    IDatabase vDb = open().acquireDatabase();
    // The meta file "~blobsMeta" lies in the directory of the saved blob's file.
    File vMeta = new File(saveBlob(vDb, "kept").getFile().getParentFile(), "~blobsMeta");
    vDb.close();
    vDb = open().acquireDatabase();
    // The meta file is truncated to zero bytes after the reopen, before anything requests the blob
    // manager.
    new FileOutputStream(vMeta).close();
    // Each of two requests must throw, so the first failure leaves no state that lets the second
    // one pass.
    for (int i = 0; i < 2; i++) {
      try {
        vDb.getManager("blobManager");
        fail("empty meta file");
      } catch (RuntimeException e) {
      }
    }
    vDb.close();
  }
}
